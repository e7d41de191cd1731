/*
 * Replaces the default fragment shader with one that samples an external OES texture, the kind a
 * SurfaceTexture fills, and writes each texel unchanged.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

class ExternalTextureFilter extends ShaderFilter {

    public ExternalTextureFilter() {
        StringBuilder sb = new StringBuilder();
        // The extension directive must come before any other statement, or the samplerExternalOES
        // type below is not defined.
        sb.append("#extension GL_OES_EGL_image_external : require\n");
        sb.append("precision highp float;\n");
        sb.append("varying highp vec2 textureCoordinate;\n");
        sb.append("uniform samplerExternalOES inputImageTexture;\n");
        sb.append("uniform  float textureWidth;\n");
        sb.append("uniform  float textureHeight;\n");
        sb.append("uniform  float viewWidth;\n");
        sb.append("uniform  float viewHeight;\n");
        sb.append("\n");
        sb.append("void main()\n");
        sb.append("{\n");
        sb.append("    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n");
        sb.append("    gl_FragColor = textureColor;\n");
        sb.append("}");
        // The implicit super() call has already installed the default vertex shader, so only the
        // fragment source changes.
        setFragmentShader(sb.toString());
    }
}
