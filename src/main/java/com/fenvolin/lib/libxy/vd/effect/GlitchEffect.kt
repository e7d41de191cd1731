/*
 * Makes a pulsing glitch by shifting pixel rows sideways and sampling red, green and blue at split
 * offsets, timed by the iTime uniform.
 */
package com.fenvolin.lib.libxy.vd.effect

class GlitchEffect(override val type: Int = 12) : Effect() {
    override val name = "毛刺"
    /**
     * iTime/1000 loops over 0.6, and amplitude is positive only in the first 0.3 (peaking at 1 at
     * 0.15); in the second 0.3 it is 0 and the image is unshifted. A row whose random jitter,
     * fixed by its y, is below 0.06 times amplitude jumps by the full jitter, while other rows
     * move only jitter*amplitude*0.006.
     */
    override val shader: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;

const float PI = 3.1415926;

float rand(float n) {
    return fract(sin(n) * 43758.5453123);
}

void main()
{
	// 毛刺
	float maxJitter = 0.06;
	float duration = 0.3;
	float colorROffset = 0.01;
	float colorGOffset = -0.02;
	float colorBOffset = -0.035;
	float time = mod(iTime / 1000.0, duration * 2.0);
	float amplitude = max(sin(time * (PI / duration)), 0.0);
	float jitter = rand(textureCoordinate.y) * 2.0 - 1.0; // -1~1
	float textureX = textureCoordinate.x + ((abs(jitter) < maxJitter * amplitude) ? jitter : (jitter * amplitude * 0.006));
	vec2 textureCoords = vec2(textureX, textureCoordinate.y);
	vec4 mask = texture2D(inputImageTexture, textureCoords);
	vec4 maskR = texture2D(inputImageTexture, textureCoords + vec2(colorROffset * amplitude, 0.0));
	vec4 maskG = texture2D(inputImageTexture, textureCoords + vec2(colorGOffset * amplitude, 0.0));
	vec4 maskB = texture2D(inputImageTexture, textureCoords + vec2(colorBOffset * amplitude, 0.0));
	gl_FragColor = vec4(maskR.r, maskG.g, maskB.b, mask.a);
}
"""
}
