package com.jalnelix.android.lib.media.mediakit.v2.player;

import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;

/**
 * One preview output. VideoPlayer.addPreview returns one per Surface or SurfaceTexture, so several
 * can be active at once.
 */
public interface VideoSurface {
    /**
     * 刷新surface
     */
    void update();

    /**
     * Typed as Object so either kind of preview target fits.
     */
    Object getSurface();

    /**
     * @param rotationType 0,90,180,270
     */
    void setRotation(int rotationType);

    /**
     * 设置EGL上下文
     */
    void setEglContext(EglContext eglContext);

    void setSurface(Object surface);

    /**
     * 纹理ID
     *
     * @param textureId
     */
    void setTextureId(int textureId);

    /**
     * 纹理大小
     *
     * @param width  宽
     * @param height 高
     */
    void setTextureSize(int width, int height);

    /**
     * 预览View的宽高
     *
     * @param width  宽
     * @param height 高
     */
    void setPreviewSize(int width, int height);

    boolean isRelease();

    /**
     * 绑定surface
     */
    void prepare();

    /**
     * 释放surface
     */
    void release();
}
