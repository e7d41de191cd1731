/*
 * Makes a repeating 0.8-second zoom pulse with the red and blue channels split apart, timed by
 * iTime/1000.
 */
package com.fenvolin.lib.libxy.vd.effect

class ShakeEffect(override val type: Int = 13) : Effect() {
    override val name = "抖动"
    /**
     * progress runs from 0 to 1 in each cycle, and above 0.6 the plain image is shown. Below that,
     * scale grows as 1 + 0.4*progress and red and blue are sampled at ±0.025*progress. For
     * example, progress 0.5 gives scale 1.2 and offset 0.0125.
     */
    override val shader: String = """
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
}
