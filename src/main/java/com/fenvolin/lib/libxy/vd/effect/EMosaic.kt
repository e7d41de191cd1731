/*
 * Fragment shader that pixelates the frame into 8x8-pixel blocks, using the frame size from
 * iResolution.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * Each pixel samples its block's lower corner: pixel x 13 gives floor(13/8)·8 = 8, and the shader
 * then reads coordinate 8/width.
 */
const val E_MOSAIC = """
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
