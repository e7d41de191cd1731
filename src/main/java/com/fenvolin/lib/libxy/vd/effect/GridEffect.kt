/*
 * Grid effect: a shader that lays a faint, rotated sine-wave pattern over the frame.
 */
package com.fenvolin.lib.libxy.vd.effect

/**
 * 网格
 * */
class GridEffect(override val type: Int = 6) : Effect() {

    override val name = "网格化"

    /**
     * pattern returns 4·sin(x)·sin(y) over pixel coordinates rotated by 1.57 rad, a value from −4
     * to 4. halftone adds it to average brightness × 10 − 5, so an average of 0.6 yields −3 to 5.
     * The final colour keeps 95% of the original plus 5% of the per-channel maximum of original
     * and halftone, so it only brightens, and alpha is set to 1.
     */
    override val shader = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

uniform vec2 iResolution;

// 网格化
vec2 center = vec2(.5, .5);
float angle = 1.57;
float scale = 1.;

float blendLighten(float base, float blend) {
    return max(blend,base);
}

vec3 blendLighten(vec3 base, vec3 blend) {
    return vec3(blendLighten(base.r,blend.r),blendLighten(base.g,blend.g),blendLighten(base.b,blend.b));
}

vec3 blendLighten(vec3 base, vec3 blend, float opacity) {
    return (blendLighten(base, blend) * opacity + base * (1.0 - opacity));
}

float pattern(vec2 tSize) {
    float s = sin( angle );
    float c = cos( angle );
    vec2 tex = textureCoordinate * tSize - center;
    vec2 point = vec2( c * tex.x - s * tex.y, s * tex.x + c * tex.y ) * scale;
    return ( sin( point.x ) * sin( point.y ) ) * 4.0;
}

void main()
{
	vec4 color = texture2D(inputImageTexture, textureCoordinate);
	float average = ( color.r + color.g + color.b ) / 3.0;
	vec4 halftone = vec4( vec3(average * 10.0 - 5.0 + pattern(iResolution)), color.a );
	gl_FragColor = color + vec4(.02)*halftone;
	gl_FragColor = vec4(blendLighten(color.rgb, halftone.rgb, .05), 1.);
}
"""
}
