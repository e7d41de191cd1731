package com.fenvolin.lib.libxy.vd.effect

/**
 * 缩放: the picture zooms in from its full size to 1.3 times and back, once every 0.6 s.
 * */
class ScaleEffect(override val type: Int = 15) : Effect() {

    override val name = "缩放"

    override val shader = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;

void main()
{
	float duration = 0.6;
	float progress = mod(iTime / 1000.0, duration) / duration;
	float scale = 1.0 + 0.3 * sin(progress * 3.14159);
	gl_FragColor = texture2D(inputImageTexture, vec2(0.5) + (textureCoordinate - vec2(0.5)) / scale);
}
"""
}
