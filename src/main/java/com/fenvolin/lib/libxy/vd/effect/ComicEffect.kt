/*
 * Defines the comic effect: a fragment shader that flattens colours into bands and draws black
 * outlines where brightness changes sharply.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * 动漫风
 * */
class ComicEffect(override val type: Int = 1) : Effect() {

    /**
     * Shown as the effect's label; the default type of 1 picks the first registry colour in
     * Effect.color.
     */
    override val name = "动漫风"

    /**
     * Samples the eight neighbours one texel away (1/iResolution per axis) and runs a Sobel filter
     * on their red channel; mag is the length of the horizontal and vertical responses. Colour is
     * rounded to 30 levels, so 0.52 becomes floor(15.6 + 0.5) / 30 = 0.533, and each channel then
     * passes through smoothstep. Where mag is 0.4 or more, thresholdTest is 0 and the pixel turns
     * black; elsewhere the posterised colour is kept. Alpha always comes from the centre sample.
     */
    override val shader = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform vec2 iResolution;
uniform float iIntensity;
uniform vec3 iOrientations;

void main()
{
	float quantizationLevels = 30.0;
	float threshold = 0.4;
	vec2 widthStep = vec2(1.0/iResolution.x, 0.0);
	vec2 heightStep = vec2(0.0, 1.0/iResolution.y);
    vec2 widthHeightStep = 1.0 / iResolution;
	vec2 widthNegativeHeightStep        = vec2(1.0/iResolution.x, -1.0/iResolution.y);
	vec2 leftTextureCoordinate          = textureCoordinate.xy - widthStep;
	vec2 rightTextureCoordinate         = textureCoordinate.xy + widthStep;
	vec2 topTextureCoordinate           = textureCoordinate.xy - heightStep;
	vec2 topLeftTextureCoordinate       = textureCoordinate.xy - widthHeightStep;
	vec2 topRightTextureCoordinate      = textureCoordinate.xy + widthNegativeHeightStep;
	vec2 bottomTextureCoordinate        = textureCoordinate.xy + heightStep;
	vec2 bottomLeftTextureCoordinate    = textureCoordinate.xy - widthNegativeHeightStep;
	vec2 bottomRightTextureCoordinate   = textureCoordinate.xy + widthHeightStep;
	float bottomLeftIntensity           = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;
	float topRightIntensity             = texture2D(inputImageTexture, topRightTextureCoordinate).r;
	float topLeftIntensity              = texture2D(inputImageTexture, topLeftTextureCoordinate).r;
	float bottomRightIntensity          = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;
	float leftIntensity                 = texture2D(inputImageTexture, leftTextureCoordinate).r;
	float rightIntensity                = texture2D(inputImageTexture, rightTextureCoordinate).r;
	float bottomIntensity               = texture2D(inputImageTexture, bottomTextureCoordinate).r;
	float topIntensity                  = texture2D(inputImageTexture, topTextureCoordinate).r;
	vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
	float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;
	float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;
	float mag = length(vec2(h, v));
	vec3 posterizedImageColor = floor((textureColor.rgb * quantizationLevels) + 0.5) / quantizationLevels;

	posterizedImageColor.r = smoothstep(0.0, 1.0, posterizedImageColor.r);
	posterizedImageColor.g = smoothstep(0.0, 1.0, posterizedImageColor.g);
	posterizedImageColor.b = smoothstep(0.0, 1.0, posterizedImageColor.b);

	float thresholdTest = 1.0 - step(threshold, mag);
	// 边缘检测效果
	//        gl_FragColor = vec4(vec3(mag), 1.0);
	gl_FragColor = vec4(posterizedImageColor * thresholdTest, textureColor.a);
}
"""
}
