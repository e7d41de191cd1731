/*
 * Tiles the whole frame into a two-by-two grid of smaller copies.
 */
package com.fenvolin.lib.libxy.vd.effect

class Mirror3(override val i: Int = 10) : EFFECT() {
    override val name: String = "四分镜"
    /**
     * Coordinates are doubled, shifted by 1 and wrapped with mod 1, so each half of an axis spans
     * the full texture. For example, 0.25 maps to −0.5 mod 1 = 0.5, and 0.75 also maps to 0.5.
     */
    override val content: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
    // 2 row and 2 cols
    vec2 range = vec2(2.0, 2.0);
    mediump vec2 p = mod(range  * textureCoordinate - vec2( 1.0 ), 1.0);
    lowp vec4 outputColor = texture2D(inputImageTexture, p);    
	gl_FragColor = outputColor;
}
"""
}
