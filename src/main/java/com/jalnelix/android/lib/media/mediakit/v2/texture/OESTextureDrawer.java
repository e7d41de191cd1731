/*
 * Draws external OES textures with the base pipeline. The constructor replaces the default
 * fragment shader with one that samples a samplerExternalOES, and getTextureTarget makes both
 * binds use GL_TEXTURE_EXTERNAL_OES.
 */
package com.jalnelix.android.lib.media.mediakit.v2.texture;

import android.opengl.GLES11Ext;

/**
 * desc : 绘制OES纹理
 */
public class OESTextureDrawer extends BaseTextureDrawer {

    /**
     * Keeps the sampler named inputImageTexture so the base onCompileProgram still finds it.
     */
    private final String OES_FRAGMENT = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = textureColor;\n" +
            "}";

    public OESTextureDrawer() {
        setFragmentShader(OES_FRAGMENT);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        setFragmentShader(OES_FRAGMENT);
    }
}
