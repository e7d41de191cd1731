/*
 * Flash-white effect that repeatedly blends the frame towards white.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * 闪白
 * */
class FlashWhiteEffect(override val type: Int = 4) : Effect() {

    override val name = "闪白"

    /**
     * amplitude is |sin(time·2π)| over a 0.5 s loop: 0 at the loop start, 1 (pure white) at 250
     * ms, and back to 0 at 500 ms.
     */
    override val shader = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;
const float PI = 3.1415926;

void main()
{
	// 闪屏
	float duration = 0.5;
	float time = mod(iTime / 1000.0, duration);
	vec4 whiteMask = vec4(1.0, 1.0, 1.0, 1.0);
	float amplitude = abs(sin(time * (PI / duration)));
	vec4 mask = texture2D(inputImageTexture, textureCoordinate);
	gl_FragColor = mask * (1.0 - amplitude) + whiteMask * amplitude;
}
"""
}
