package com.jalnelix.android.lib.media.mediakit.core.opengl;

/**
 * Draws an OES texture fed by a SurfaceTexture; the transform matrix maps the output onto the
 * texture's coordinates.
 */
public class SurfaceTextureRenderer extends TextureDrawer {

    public SurfaceTextureRenderer() {
        setFragmentDefaultKey("#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
    }

    public float[] getTransformMatrix() {
        return getTextureMatrix();
    }

    public void setTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, getTextureMatrix(), 0, 16);
    }
}
