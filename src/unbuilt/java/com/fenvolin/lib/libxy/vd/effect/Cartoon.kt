/*
 * Wraps the cartoon fragment shader as an EFFECT subclass, exposing it through the name and
 * content members that EFFECT declares. The shader text matches E_CARTOON, so a change to one does
 * not reach the other.
 */
package com.fenvolin.lib.libxy.vd.effect

class Cartoon(override val i: Int = 1) : EFFECT() {
    /**
     * Label returned through the name member that EFFECT declares.
     */
    override val name = "动漫风"

    /**
     * Sobel gradients on the red channel of the eight texels around the pixel, one 1/iResolution
     * step away, decide the outlines. A pixel whose gradient magnitude reaches 0.4 becomes black,
     * so a sharp red jump from 0 to 1 across a row turns its neighbours black. Other pixels keep a
     * colour rounded to 30 levels and passed through smoothstep, which turns 0.8 into 0.896. The
     * source alpha always passes through, and iResolution must be nonzero for the texel steps.
     */
    override val content = """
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
