/*
 * Mirrors the frame left to right.
 */
package com.fenvolin.lib.libxy.vd.effect

class Mirror2(override val i: Int = 9) : EFFECT() {
    override val name: String = "左右分镜"
    /**
     * Any texture x above 0.5 is replaced by 1 − x, so 0.8 reads column 0.2 and the half below 0.5
     * fills both halves.
     */
    override val content: String = """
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
