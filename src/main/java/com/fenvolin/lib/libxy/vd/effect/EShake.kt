/*
 * Fragment shader that pulses a zoom with red and blue pulled apart, looping every 0.8 seconds of
 * iTime.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * progress runs from 0 to 1, and above 0.6 the frame passes through. At progress 0.5 the zoom is
 * 1.2. Red and blue are sampled 0.0125 to either side diagonally, while green and alpha come from
 * the centre.
 */
const val E_SHAKE = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;

void main()
{
	// 抖动
	float duration = 0.8;
	float maxScale = 1.4;
	float offset = 0.025;
	float progress = mod(iTime / 1000.0, duration) / duration; // 0~1
	if (progress > duration - 0.2) {
	   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
	} else {
	   vec2 offsetCoords = vec2(offset, offset) * progress;
	   float scale = 1.0 + (maxScale - 1.0) * progress;
	   vec2 ScaleTextureCoords = vec2(0.5, 0.5) + (textureCoordinate - vec2(0.5, 0.5)) / scale;
	   vec4 maskR = texture2D(inputImageTexture, ScaleTextureCoords + offsetCoords);
	   vec4 maskB = texture2D(inputImageTexture, ScaleTextureCoords - offsetCoords);
	   vec4 mask = texture2D(inputImageTexture, ScaleTextureCoords);
	   gl_FragColor = vec4(maskR.r, mask.g, maskB.b, mask.a);
	}
}
"""
