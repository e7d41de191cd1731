/*
 * Tiles the whole input image into a two-by-two grid, so each quadrant shows a full copy.
 */
package com.fenvolin.lib.libxy.vd.effect

class FourSplitEffect(override val type: Int = 10)  : Effect() {
    override val name = "四分镜"

    /**
     * mod(2t - 1, 1) maps t = 0.25 and t = 0.75 both to 0.5, and t = 0 and t = 0.5 both to 0.
     */
    override val shader: String = """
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
