/*
 * Mirrors one half of the image vertically onto the other.
 */
package com.fenvolin.lib.libxy.vd.effect

class UpDownMirrorEffect(override val type: Int = 8) : Effect() {
    override val name = "上下分镜"

    /**
     * y = 0.8 is sampled from 0.2, while any y up to 0.5 passes unchanged.
     */
    override val shader: String = """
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
