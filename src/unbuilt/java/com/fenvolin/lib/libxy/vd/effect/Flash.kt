/*
 * Flashes the frame to white and back in a loop of 0.5 s.
 */
package com.fenvolin.lib.libxy.vd.effect

class Flash(override val i: Int = 4) : EFFECT() {
    override val name: String = "闪白"
    /**
     * The white weight is |sin(π·t/0.5)|, which is zero at the start of each loop and 1 at 0.25 s.
     * At 0.125 s it is about 0.71, so the output is 29 % frame and 71 % white.
     */
    override val content: String = """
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
