/*
 * Draws a zoomed-in image that circles around its centre and leaves fading, red-tinted trails of
 * earlier positions, looping every two seconds of iTime/1000.
 */
package com.fenvolin.lib.libxy.vd.effect

class IllusionEffect(override val type: Int = 7) : Effect() {
    override val name: String = "幻觉"
    /**
     * Coordinates are shrunk toward the centre by scale 1.2, which leaves padding 0.5*(1-1/1.2) ≈
     * 0.083, so the circular offset stays inside the texture. A trail copy is taken at each start
     * time 0, 0.2, 0.4 and so on below 2. Its weight falls linearly from its max (0.5 red, 0.05
     * green and blue) to zero over 0.9 seconds after its start, wrapping around the loop. For
     * example, at time 0.5 the copy from 0.2 has progress 0.3, so its red weight is 0.5 -
     * 0.5*0.3/0.9 ≈ 0.33. The current sample gets what the trails leave: 1 minus their summed
     * weights per channel.
     */
    override val shader: String = """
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
}
