/*
 * Supplies a GLSL ES fragment shader for a pencil-sketch look. It takes each pixel's luminance,
 * averages the inverted luminance of four diagonal neighbours, and mixes the two with a
 * colour-dodge formula. Flat areas therefore wash out towards white while edges stay darker.
 */
package com.fenvolin.lib.libxy.vd.effect

class Sketch(override val i: Int = 14) : EFFECT() {
    override val name: String = "素描"
    /**
     * The neighbour offset 0.0015 is in normalized texture coordinates. Worked case: pixel and
     * neighbours all at luminance 0.5 give 0.5 + 0.25/0.5 = 1.0, which is white. Neighbours at 0.8
     * give 0.5 + 0.1/0.8 = 0.625.
     */
    override val content: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
	// 素描
	vec4 curColor = texture2D(inputImageTexture,textureCoordinate);
	float h = 0.299*curColor.x + 0.587*curColor.y + 0.114*curColor.z;
	vec4 fanshe = vec4(h,h,h,0.0);
	vec4 sample0;
	vec4 sample1;
	vec4 sample2;
	vec4 sample3;
	float h0;
	float h1;
	float h2;
	float h3;
	float fstep = 0.0015;
	sample0 = texture2D(inputImageTexture,vec2(textureCoordinate.x - fstep,textureCoordinate.y - fstep));
	sample1 = texture2D(inputImageTexture,vec2(textureCoordinate.x + fstep,textureCoordinate.y - fstep));
	sample2 = texture2D(inputImageTexture,vec2(textureCoordinate.x + fstep,textureCoordinate.y + fstep));
	sample3 = texture2D(inputImageTexture,vec2(textureCoordinate.x - fstep,textureCoordinate.y + fstep));
	h0 = 0.299*sample0.x + 0.587*sample0.y + 0.114*sample0.z;
	h1 = 0.299*sample1.x + 0.587*sample1.y + 0.114*sample1.z;
	h2 = 0.299*sample2.x + 0.587*sample2.y + 0.114*sample2.z;
	h3 = 0.299*sample3.x + 0.587*sample3.y + 0.114*sample3.z;
	sample0 = vec4(1.0-h0,1.0-h0,1.0-h0,0.0);
	sample1 = vec4(1.0-h1,1.0-h1,1.0-h1,0.0);
	sample2 = vec4(1.0-h2,1.0-h2,1.0-h2,0.0);
	sample3 = vec4(1.0-h3,1.0-h3,1.0-h3,0.0);
	vec4 color=(sample0+sample1+sample2+sample3) / 4.0;
	vec3 endColor = fanshe.rgb+(fanshe.rgb*color.rgb)/(1.0-color.rgb);
	gl_FragColor = vec4(endColor,1.0);
}
"""
}
