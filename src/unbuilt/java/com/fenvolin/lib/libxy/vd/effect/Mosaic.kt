/*
 * Pixelates the frame into square blocks, each filled with one sampled colour.
 */
package com.fenvolin.lib.libxy.vd.effect

class Mosaic(override val i: Int = 11) : EFFECT() {
    override val name: String = "马赛克"
    /**
     * iResolution is used as the texture's size in pixels. Each coordinate is converted to pixels,
     * floored to a multiple of 8 and converted back, so every pixel of an 8 × 8 block reads the
     * block's corner. Pixel x 21 gives floor(21/8) × 8 = 16.
     */
    override val content: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform vec2 iResolution;

void main()
{
	// 马赛克
	vec2 textureSize = vec2(iResolution.x, iResolution.y);
	const vec2 mosaicSize = vec2(8.0, 8.0);
	vec2 intXY = vec2(textureCoordinate.x * textureSize.x, textureCoordinate.y * textureSize.y);
	vec2 XYMosaic = vec2(floor(intXY.x / mosaicSize.x) * mosaicSize.x, floor(intXY.y / mosaicSize.y) * mosaicSize.y);
	vec2 UVMosaic = vec2(XYMosaic.x / textureSize.x, XYMosaic.y / textureSize.y);
	vec4 color = texture2D(inputImageTexture, UVMosaic);
	gl_FragColor = color;
}
"""
}
