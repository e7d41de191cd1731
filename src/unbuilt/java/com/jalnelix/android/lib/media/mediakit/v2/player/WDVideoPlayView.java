/*
 * Binds a VideoSurfaceHost to this view's SurfaceTexture: when the surface becomes available it
 * asks the host for a renderer and, in a posted step, hands that renderer the view's size. Resizes
 * forward the new size, and losing the surface gives it back to the host through releaseRenderer.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import com.jalnelix.android.lib.media.mediakit.view.TextureViewPlus;

/**
 * 视频播放View
 */
class WDVideoPlayView extends TextureViewPlus {

    //视频的渲染器
    private VideoSurfaceHost trackRender;
    /**
     * Renderer for the current surface; null when there is no host or no surface.
     */
    private PlayerControl frameRender;

    public WDVideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDVideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTrackRender(VideoSurfaceHost trackRender) {
        // Takes effect for the next surface that becomes available.
        this.trackRender = trackRender;
    }

    @Override
    protected void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceAvailable(surfaceTexture, width, height);
        bindSurface(surfaceTexture);
    }

    /**
     * 绑定Surface
     *
     * @param surfaceTexture
     */
    private void bindSurface(SurfaceTexture surfaceTexture) {
        // A missing host or surface leaves no renderer, so later size calls do nothing.
        if (trackRender != null && surfaceTexture != null) {
            //关联surfaceTexture
            frameRender = trackRender.createRenderer(surfaceTexture);
        } else {
            frameRender = null;
        }
        // The viewport is set in a posted step, using the view's width and height at the time that
        // step runs.
        post(this::installListener);
    }

    private void installListener() {
        if (frameRender != null) {
            frameRender.setViewport(getWidth(), getHeight());
        }
    }

    private void releaseSurface(SurfaceTexture surfaceTexture) {
        if (trackRender != null) {
            // The host is given the surface back; with no host only the local reference is
            // dropped.
            trackRender.releaseRenderer(surfaceTexture);
            frameRender = null;
        } else {
            frameRender = null;
        }
    }

    @Override
    protected void onSurfaceSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceSizeChanged(surfaceTexture, width, height);
        if (frameRender != null) {
            frameRender.setViewport(width, height);
        }
    }

    @Override
    protected void onSurfaceTextureReleased(SurfaceTexture surfaceTexture) {
        releaseSurface(surfaceTexture);
    }

    @Override
    public void release() {
        super.release();
        // Only the host is dropped; a renderer still bound stays until its surface is released.
        trackRender = null;
    }
}
