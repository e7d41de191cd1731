/*
 * Soul-out effect: a shader that overlays a growing, fading copy of the frame on itself.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * 灵魂出窍
 * */
class SoulOutEffect(override val type: Int = 5) : Effect() {

    override val name = "灵魂出窍"

    /**
     * progress runs from 0 to 1 over each 0.9 s loop. Until it passes 0.7, the copy is scaled by 1
     * + 0.8·progress and mixed in at 0.4·(1 − progress); at progress 0.5 that is 1.4× at 20%
     * opacity. After 0.7 the frame is shown unchanged.
     */
    override val shader = """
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
