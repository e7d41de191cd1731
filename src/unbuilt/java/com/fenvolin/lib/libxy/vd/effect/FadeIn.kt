/*
 * Plays a looping reveal. A circle centred on the frame grows with time and pixels outside it are
 * transparent black. Inside it, a shrunken, darkened copy of the frame brightens until the plain
 * frame shows.
 */
package com.fenvolin.lib.libxy.vd.effect

class FadeIn(override val i: Int = 2) : EFFECT() {
    override val name: String = "淡入"
    /**
     * iTime is divided by 1000, so it is read in milliseconds, and the loop lasts 1.5 s with
     * scaleTime = time × 1.5. The circle's x distance is stretched by width/height. At 0.4 s
     * scaleTime is 0.6, the radius is 0.3 and colours are at 60 %. From about 0.67 s on, scaleTime
     * is at least 1 and the frame is drawn unchanged.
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
	// 淡入
	float duration = 1.5;
	float time = mod(iTime / 1000.0, duration);
	float scale = iResolution.x / iResolution.y;
	float scaleTime = time / (1.0 / duration);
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
