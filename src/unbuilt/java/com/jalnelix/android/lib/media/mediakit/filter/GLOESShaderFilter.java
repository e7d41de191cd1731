/*
 * A shader filter whose fragment shader samples an external OES texture, the kind the
 * SurfaceTexture image in GLFilterCanvas uses.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

class GLOESShaderFilter extends GLShaderFilter {
    /**
     * The extension directive and samplerExternalOES let texture2D read the external texture; the
     * colour passes through unchanged.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "uniform  float textureWidth;\n" +
            "uniform  float textureHeight;\n" +
            "uniform  float viewWidth;\n" +
            "uniform  float viewHeight;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = textureColor;\n" +
            "}";
    public GLOESShaderFilter() {
        super();
        setFrameShader(FRAGMENT_SHADER);
    }
}
