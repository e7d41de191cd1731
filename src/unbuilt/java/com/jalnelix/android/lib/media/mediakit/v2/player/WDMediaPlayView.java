/*
 * Ties a PlayerProxy to this view's SurfaceTexture: whichever of player and surface arrives second
 * triggers createRenderer, and the resulting PlayerControl is given the viewport size on each
 * resize. Losing the surface, swapping the player or releasing the view stops and drops the
 * current renderer.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import com.jalnelix.android.lib.media.mediakit.view.TextureViewPlus;

public class WDMediaPlayView extends TextureViewPlus {
    private PlayerProxy mediaPlayer;
    private PlayerControl renderer;
    private SurfaceTexture currentSurface;

    public WDMediaPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDMediaPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setMediaPlayer(PlayerProxy mediaPlayer) {
        // Null or the same player is ignored; a new one replaces the old renderer and gets a fresh
        // one at once if a surface is already available.
        if (mediaPlayer != null && this.mediaPlayer != mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            if (renderer != null) {
                renderer.stop();
                renderer = null;
            }
            if (currentSurface != null) {
                renderer = mediaPlayer.createRenderer(currentSurface);
            }
        }
    }

    @Override
    protected void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceAvailable(surfaceTexture, width, height);
        // Kept so a player set later can still build its renderer on this surface.
        currentSurface = surfaceTexture;
        if (mediaPlayer != null) {
            // A renderer is made here if the player was set before the surface appeared.
            renderer = mediaPlayer.createRenderer(surfaceTexture);
        }
    }

    @Override
    protected void onSurfaceSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceSizeChanged(surfaceTexture, width, height);
        if (renderer != null) {
            renderer.setViewport(width, height);
        }
    }

    @Override
    protected void onSurfaceTextureReleased(SurfaceTexture surfaceTexture) {
        // Cleared first so setMediaPlayer does not bind to a surface that is gone.
        currentSurface = null;
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
    }

    @Override
    public void release() {
        super.release();
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
        // With the player dropped, a later surface builds no renderer until a new player is set.
        mediaPlayer = null;
    }
}
