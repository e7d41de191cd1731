/*
 * Callbacks a player uses to report stream info, errors, progress timestamps and playback end.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

public interface MediaPlayerListener {

    void onPlayInfo(final WDMediaPlayer.PlayInfo playInfo);

    void onPlayerError(final Exception e);

    void onPlayProgress(long progressESPTS);

    void onPlayEnd();
}
