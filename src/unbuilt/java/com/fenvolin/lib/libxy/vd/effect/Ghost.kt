/*
 * Overlays the frame with a faint, growing copy of itself that restarts every 0.9 s, and draws the
 * plain frame for the rest of each loop.
 */
package com.fenvolin.lib.libxy.vd.effect

class Ghost(override val i: Int = 5) : EFFECT() {
    override val name: String = "灵魂出窍"
    /**
     * progress runs from 0 to 1 over the loop. Above 0.7 (duration − 0.2) the plain frame is
     * drawn. Otherwise the copy is scaled by 1 + 0.8·progress about the centre and mixed in with
     * weight 0.4·(1 − progress). At progress 0.5 the copy is 1.4 times as large and has weight
     * 0.2.
     */
    override val content: String = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform float iTime;

void main()
{
	// 灵魂出窍
	float duration = 0.9;
	float maxAlpha = 0.4;
	float maxScale = 1.8;
	float progress = mod(iTime / 1000.0, duration) / duration; // 0~1
	if (progress > duration - 0.2) {
	   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
	} else {
	   float alpha = maxAlpha * (1.0 - progress);
	   float scale = 1.0 + (maxScale - 1.0) * progress;
	   float weakX = 0.5 + (textureCoordinate.x - 0.5) / scale;
	   float weakY = 0.5 + (textureCoordinate.y - 0.5) / scale;
	   vec2 weakTextureCoords = vec2(weakX, weakY);
	   vec4 weakMask = texture2D(inputImageTexture, weakTextureCoords);
	   vec4 mask = texture2D(inputImageTexture, textureCoordinate);
	   gl_FragColor = mask * (1.0 - alpha) + weakMask * alpha;
	}
}
"""
}
