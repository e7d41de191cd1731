/*
 * Pixelates the image into 8-by-8 pixel blocks, using iResolution to turn texture coordinates into
 * pixels.
 */
package com.fenvolin.lib.libxy.vd.effect

class MosaicEffect(override val type: Int = 11) : Effect() {
    override val name = "马赛克"
    /**
     * Each pixel samples the corner of its block with the smallest coordinates. At width 1080, x =
     * 0.5 is pixel 540, which floors to 536, so it samples 536/1080 ≈ 0.496.
     */
    override val shader: String = """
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
