package com.jalnelix.android.lib.vdplayer;

import android.net.Uri;

/**
 * Playback controls shared by the video views. Positions and durations are in milliseconds.
 */
public interface IVideoPlayer {

    void setDataSource(Uri uri);

    void start();

    void pause();

    void stop();

    void seekTo(long msec);

    long getDuration();

    long getCurrentPosition();

    void setVolume(float volume);

    boolean isStarted();

    boolean isPreparing();

    boolean isAfterPrepared();

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    boolean isComplete();

    boolean isStopped();

    int getBufferPercentage();

    void setLooping(boolean looping);

    boolean isLooping();

    void setSpeed(float speed);

    /**
     * When set, the render view keeps its surface when the system destroys it.
     */
    void setIgnoreDestroy(boolean ignored);
}
