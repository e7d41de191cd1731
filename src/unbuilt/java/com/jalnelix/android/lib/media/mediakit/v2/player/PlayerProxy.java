/*
 * Forwards creating and releasing a renderer for a SurfaceTexture to the wrapped VideoPlayer,
 * exposing only those two calls.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.graphics.SurfaceTexture;

/**
 * @Desc 播放器代理服务能力
 */
public class PlayerProxy implements PlayerApi, TextureRenderHost {

    private VideoPlayer player;

    public PlayerProxy(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public FrameRenderer createRenderer(SurfaceTexture surfaceTexture) {
        return player.createRenderer(surfaceTexture);
    }

    @Override
    public void releaseRenderer(SurfaceTexture surfaceTexture) {
        player.releaseRenderer(surfaceTexture);
    }
}
