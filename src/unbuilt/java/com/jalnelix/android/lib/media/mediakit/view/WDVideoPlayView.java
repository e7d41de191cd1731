/*
 * Registers each newly adopted surface texture with a DualProcessor and remembers it as
 * playSurface. It releases that surface when the base class frees its texture or when release() is
 * called.
 */
package com.jalnelix.android.lib.media.mediakit.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import com.jalnelix.android.lib.media.mediakit.core.DualProcessor;

public class WDVideoPlayView extends TextureViewPlus {
    private DualProcessor mediaPlayer;
    private SurfaceTexture playSurface;

    public WDVideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDVideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaPlayer(DualProcessor mediaPlayer) {
        // Null and the current player are ignored. The player must be set before the surface
        // becomes available, because registration happens only in onSurfaceAvailable.
        if (mediaPlayer != null && this.mediaPlayer != mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }
    }

    @Override
    protected void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceAvailable(surfaceTexture, width, height);
        if (mediaPlayer != null) {
            mediaPlayer.addSurface(surfaceTexture);
            // Recorded only when a player exists, so mediaPlayer is non-null whenever playSurface
            // is set.
            playSurface = surfaceTexture;
        }
    }

    @Override
    protected void onSurfaceSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceSizeChanged(surfaceTexture, width, height);
    }

    @Override
    protected void onSurfaceTextureReleased(SurfaceTexture surfaceTexture) {
        if (playSurface != null) {
            playSurface.release();
            playSurface = null;
        }
    }

    @Override
    public void release() {
        // When a texture is held, super.release() runs onSurfaceTextureReleased first, which
        // clears playSurface; the block below runs only if playSurface is still set.
        super.release();
        if (playSurface != null) {
            mediaPlayer.removeSurface(playSurface);
            playSurface.release();
            playSurface = null;
        }
    }

}
