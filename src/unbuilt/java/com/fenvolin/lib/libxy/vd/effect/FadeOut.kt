/*
 * Plays a looping hide. The loop starts with a large circle centred on the frame, then the circle
 * shrinks. Pixels outside it become transparent black, and inside it a shrunken, darkened copy of
 * the frame is drawn.
 */
package com.fenvolin.lib.libxy.vd.effect

class FadeOut(override val i: Int = 3) : EFFECT() {
    override val name: String = "淡出"
    /**
     * iTime is read in milliseconds and the loop lasts 1.5 s, with scaleTime = (1 − time) × 1.5,
     * so it starts at 1.5 and falls. Until about 0.33 s it stays at or above 1 and the frame
     * inside the circle is drawn as is. At 0.6 s it is 0.6, which gives a circle of radius 0.3 and
     * colours at 60 %.
     */
    override val content: String = """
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
	float weakX = 0.5 + (textureCoordinate.x - 0.5) / scaleTime * scale;
	float weakY = 0.5 + (textureCoordinate.y - 0.5) / scaleTime * scale;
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
}
