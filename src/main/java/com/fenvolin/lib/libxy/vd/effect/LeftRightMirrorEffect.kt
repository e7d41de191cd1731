/*
 * Mirrors the left half of the image onto the right half.
 */
package com.fenvolin.lib.libxy.vd.effect

class LeftRightMirrorEffect(override val type: Int = 9) : Effect() {
    override val name = "左右分镜"

    /**
     * x = 0.7 is sampled from 0.3, while any x up to 0.5 passes unchanged.
     */
    override val shader: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
	// 左右分镜
	vec2 pos = textureCoordinate.xy;
	if (pos.x > 0.5) {
	   pos.x = 1.0 - pos.x;
	}
	gl_FragColor = texture2D(inputImageTexture, pos);
}
"""

}
