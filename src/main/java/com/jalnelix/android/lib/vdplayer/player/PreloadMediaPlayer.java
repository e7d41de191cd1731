/*
 * Wraps a single IMediaPlayer given at construction and exposes it through a getter.
 */
package com.jalnelix.android.lib.vdplayer.player;

public final class PreloadMediaPlayer {

    private String url = null;
    private IMediaPlayer mediaPlayer = null;

    public PreloadMediaPlayer(IMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public IMediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

}
