package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

/**
 * Draws a texture with a shader program into a framebuffer (0 is the surface), with view and
 * texture sizes, matrices and a scale type; the static helpers make and bind the GL objects.
 */
public interface ShaderRender {
    /**
     * Triangle strip texture corners matching POSITION_COORDINATES.
     */
    float[] TEXTURE_COORDINATES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    float[] POSITION_COORDINATES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    enum ScaleType {
        FIT_XY, CENTER_CROP, FIT_CENTER
    }

    static float[] newMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    static int createFrameBufferId() {
        return GlUtils.createFramebuffer();
    }

    static void deleteFrameBufferId(int frameBufferId) {
        GlUtils.deleteFramebuffer(frameBufferId);
    }

    static void bindFrameBuffer(int frameBufferId) {
        GlUtils.bindFramebuffer(frameBufferId);
    }

    static void attachFrameBuffer(int frameBufferId, int textureId) {
        GlUtils.attachTexture(frameBufferId, textureId);
    }

    /**
     * Clears the framebuffer to transparent black, then leaves it bound.
     */
    static void clearFrameBuffer(int frameBufferId) {
        GlUtils.bindFramebuffer(frameBufferId);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * An RGBA texture of the given size; 0 or less when none could be made.
     */
    static int createTextureId(int width, int height) {
        int textureId = GlUtils.createTexture();
        GlUtils.allocateTexture(textureId, width, height);
        return textureId;
    }

    static void deleteTextureId(int textureId) {
        GlUtils.deleteTexture(textureId);
    }

    void setShaderCode(String vertexShaderCode, String fragmentShaderCode);

    boolean drawSurface(int textureId);

    boolean drawFrameBuffer(int frameBufferId, int textureId);

    void release();

    void setModelMatrix(float[] modelMatrix);

    void setTextureMatrix(float[] textureMatrix);

    int getViewHeight();

    void setViewHeight(int viewHeight);

    int getViewWidth();

    void setViewWidth(int viewWidth);

    int getTextureWidth();

    void setTextureWidth(int textureWidth);

    int getTextureHeight();

    void setTextureHeight(int textureHeight);

    void updateSize();

    void setScaleType(ScaleType scaleType);

    boolean isOESShader();

    int getViewX();

    void setViewX(int viewX);

    int getViewY();

    void setViewY(int viewY);

    boolean isSizeValid();

    boolean isRelease();
}
