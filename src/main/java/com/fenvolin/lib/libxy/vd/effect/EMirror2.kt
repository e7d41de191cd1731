/*
 * Fragment shader that mirrors the left half of the frame onto the right.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * An x of 0.8 samples column 0.2.
 */
const val E_MIRROR_2 = """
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
