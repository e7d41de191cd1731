/*
 * Fragment shader that zooms the frame and trails fading, colour-weighted copies around a circle,
 * looping every 2 seconds of iTime.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * The 1.2 zoom maps coordinates to about 0.083–0.917. padding is that 0.083 margin, so getMask's
 * circular shift stays inside the texture. The loop adds one copy per 0.2 s of phase.
 * maskAlphaProgress gives the time since that copy, capped at 0.9, and the copy's red weight is
 * 0.5·(1 - age/0.9). At time 1.0 the copy from 0.8 weighs 0.389 in red, while copies 0.9 s or
 * older weigh 0. Whatever weight the copies take is subtracted from the current frame's share.
 */
const val E_HALLUCINATION = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;

const float PI = 3.1415926;
const float duration = 2.0;


vec4 getMask(float time, vec2 textureCoords, float padding) {
    vec2 translation = vec2(sin(time * (PI * 2.0 / duration)),
                            cos(time * (PI * 2.0 / duration)));
    vec2 translationTextureCoords = textureCoords + padding * translation;
    vec4 mask = texture2D(inputImageTexture, translationTextureCoords);
    
    return mask;
}

float maskAlphaProgress(float currentTime, float hideTime, float startTime) {
    float time = mod(duration + currentTime - startTime, duration);
    return min(time, hideTime);
}

void main()
{
	// 幻觉
	float time = mod(iTime / 1000.0, duration);
	float scale = 1.2;
	float padding = 0.5 * (1.0 - 1.0 / scale);
	vec2 textureCoords = vec2(0.5, 0.5) + (textureCoordinate - vec2(0.5, 0.5)) / scale;
	float hideTime = 0.9;
	float timeGap = 0.2;
	float maxAlphaR = 0.5; // max R
	float maxAlphaG = 0.05; // max G
	float maxAlphaB = 0.05; // max B
	vec4 mask = getMask(time, textureCoords, padding);
	float alphaR = 1.0; // R
	float alphaG = 1.0; // G
	float alphaB = 1.0; // B
	vec4 resultMask = vec4(0, 0, 0, 0);
	for (float f = 0.0; f < duration; f += timeGap) {
	   float tmpTime = f;
	   vec4 tmpMask = getMask(tmpTime, textureCoords, padding);
	   float tmpAlphaR = maxAlphaR - maxAlphaR * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;
	   float tmpAlphaG = maxAlphaG - maxAlphaG * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;
	   float tmpAlphaB = maxAlphaB - maxAlphaB * maskAlphaProgress(time, hideTime, tmpTime) / hideTime;

	   resultMask += vec4(tmpMask.r * tmpAlphaR,
	                      tmpMask.g * tmpAlphaG,
	                      tmpMask.b * tmpAlphaB,
	                      1.0);
	   alphaR -= tmpAlphaR;
	   alphaG -= tmpAlphaG;
	   alphaB -= tmpAlphaB;
	}
	resultMask += vec4(mask.r * alphaR, mask.g * alphaG, mask.b * alphaB, 1.0);
	gl_FragColor = resultMask;
}
"""
