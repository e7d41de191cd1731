/*
 * Fade-in effect whose shader grows a circle from the centre to reveal a zoomed, darkened frame.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * 淡入
 * */
class FadeInEffect(override val type: Int = 2) : Effect() {

    override val name = "淡入"

    /**
     * The clock loops every 1.5 s, and scaleTime is that time × 1.5. Pixels outside an
     * aspect-corrected circle of radius scaleTime/2 are transparent. At 500 ms the radius is 0.375
     * and the frame is dimmed by 0.75; from about 667 ms the plain frame shows.
     */
    override val shader = """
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
}
