// TextureBlendFilter: colour filter by lookup table. inputImageTexture2 is a 512x512 table of 64
// blue slices (64x64 red by green each) in an 8x8 grid; intensity mixes the looked-up colour over
// the frame, left of horizontalPoint (1.0: the whole width). inputImageTexture3 is a second table,
// applied on top by maskIntensity. The *Empty flags are 1.0 when that texture is bound.
precision highp float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform float intensity;
uniform float maskIntensity;
uniform float texture2Empty;
uniform float texture3Empty;
uniform float horizontalPoint;

vec3 lookup(sampler2D table, vec3 colour) {
    float blue = colour.b * 63.0;
    vec2 quad1;
    quad1.y = floor(floor(blue) / 8.0);
    quad1.x = floor(blue) - quad1.y * 8.0;
    vec2 quad2;
    quad2.y = floor(ceil(blue) / 8.0);
    quad2.x = ceil(blue) - quad2.y * 8.0;
    vec2 inSlice = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * colour.rg;
    vec3 colour1 = texture2D(table, quad1 * 0.125 + inSlice).rgb;
    vec3 colour2 = texture2D(table, quad2 * 0.125 + inSlice).rgb;
    return mix(colour1, colour2, fract(blue));
}

void main() {
    vec4 colour = texture2D(inputImageTexture, textureCoordinate);
    vec3 result = colour.rgb;
    if (texture2Empty > 0.5 && textureCoordinate.x <= horizontalPoint) {
        result = mix(result, lookup(inputImageTexture2, result), intensity);
    }
    if (texture3Empty > 0.5) {
        result = mix(result, lookup(inputImageTexture3, result), maskIntensity);
    }
    gl_FragColor = vec4(result, colour.a);
}
