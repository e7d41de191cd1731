/*
 * Fragment shader that hides the frame behind a shrinking circle, looping every 1.5 seconds of
 * iTime, which is read in milliseconds.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * scaleTime is (1 - time) times 1.5, so it starts at 1.5. At time 0.5 it is 0.75, giving a circle
 * of radius 0.375 that holds a shrunk copy dimmed to 75%. Pixels outside the circle are
 * transparent black.
 */
const val E_FADE_OUT = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform vec2 iResolution;
uniform float iTime;

vec2 center = vec2(.5, .5);

void main()
{
	// 淡出
	float duration = 1.5;
	float time = mod(iTime / 1000.0, duration);
	float scale = iResolution.x / iResolution.y;
	float scaleTime = (1.0 - time) / (1.0 / duration);
	float weakX = 0.5 + (textureCoordinate.x - 0.5) / scaleTime;
	float weakY = 0.5 + (textureCoordinate.y - 0.5) / scaleTime;
	float isBounds = pow((center.x - textureCoordinate.x) * scale, 2.0) + pow((center.y - textureCoordinate.y), 2.0) - pow(((1.0 * scaleTime)/2.0), 2.0);
	if (isBounds > .0) {
	   gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);
	} else if (scaleTime < 1.0) {
	   gl_FragColor = texture2D(inputImageTexture, vec2(weakX, weakY)) * scaleTime;
	} else {
	   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
	}
}
"""
