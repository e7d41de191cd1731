/*
 * Mirrors the frame top to bottom.
 */
package com.fenvolin.lib.libxy.vd.effect

class Mirror1(override val i: Int = 8) : EFFECT() {
    override val name: String = "上下分镜"
    /**
     * Any texture y above 0.5 is replaced by its reflection 1 − y, so 0.8 reads row 0.2 and the
     * half below 0.5 fills both halves.
     */
    override val content: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main()
{
	// 上下分镜
	vec2 pos = textureCoordinate.xy;
	if (pos.y > 0.5) {
	   pos.y = 1.0 - pos.y;
	}
	gl_FragColor = texture2D(inputImageTexture, pos);
}
"""
}
