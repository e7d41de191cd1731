/*
 * A TextureViewPlus that owns one GpuRenderer per surface, built by the TextureRenderFactory it
 * was given. A renderer is created when a surface becomes available, or when a factory arrives
 * while a surface exists; it gets the surface or view size as its input size and is released when
 * the surface goes away or release runs.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.view.TextureViewPlus;

public class WDMediaPlayView extends TextureViewPlus {

    private TextureRenderFactory mediaPlayer;
    private GpuRenderer renderer;

    public WDMediaPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDMediaPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null is ignored, so the factory can be replaced but not cleared until release(). While a
     * surface is held, a new factory replaces the renderer at once.
     */
    public void setMediaPlayer(TextureRenderFactory mediaPlayer) {
        // The identity check keeps setting the same factory again from tearing down and rebuilding
        // a working renderer.
        if (mediaPlayer != null && this.mediaPlayer != mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (getSurfaceTexture() != null) {
                renderer = mediaPlayer.createRenderer(getSurfaceTexture());
                // Uses the view's current width and height, since no surface size callback
                // supplies them on this path.
                renderer.setInputSize(new Size2(getWidth(), getHeight()));
            }
        }
    }

    @Override
    protected void onSurfaceAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceAvailable(surface, width, height);

        if (mediaPlayer != null) {
            renderer = mediaPlayer.createRenderer(surface);
            Size2 inputSize = new Size2(width, height);

            renderer.setInputSize(inputSize);
        }
    }

    @Override
    protected void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceSizeChanged(surface, width, height);

        // Without a renderer a size change is dropped; the next renderer gets its size from
        // onSurfaceAvailable or setMediaPlayer instead.
        if (renderer != null) {
            Size2 inputSize = new Size2(width, height);
            renderer.setInputSize(inputSize);
        }
    }

    @Override
    protected void onSurfaceTextureReleased(SurfaceTexture surface) {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void release() {
        super.release();

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        // Clearing the factory means a later surface builds no renderer until setMediaPlayer is
        // called again.
        mediaPlayer = null;
    }
}
