/*
 * Fragment shader that mirrors one half of the frame onto the other across the horizontal middle.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * A y of 0.7 samples row 0.3.
 */
const val E_MIRROR_1 = """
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
