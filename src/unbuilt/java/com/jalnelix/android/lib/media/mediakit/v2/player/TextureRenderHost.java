package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;

/**
 * @Desc TextureRenderHost 提供播放器的渲染器创建能力
 */
interface TextureRenderHost extends PlayerControl {

    /**
     * 创建一个渲染器
     *
     * @param surfaceTexture 用来渲染的SurfaceTexture
     * @return 为该SurfaceTexture生成的渲染器
     */
    FrameRenderer createRenderer(SurfaceTexture surfaceTexture);

    /**
     * 删除一个渲染器
     *
     * @param surfaceTexture 用来渲染的SurfaceTexture
     */
    void releaseRenderer(SurfaceTexture surfaceTexture);
}
