/*
 * Fragment shader that flashes the frame to white twice per second of iTime.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * amplitude is |sin(time·2π)|, so at 0.25 s the pixel is pure white.
 */
const val E_FLASH = """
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
