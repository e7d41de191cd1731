package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaFormat;

/**
 * Lifecycle of a frame source: setup, then repeated next calls until it returns false. pause,
 * resume and seekTo may come in between, end drains the source, and stop releases it.
 */
public interface FrameSource {

    /**
     * frame source setup：make all init
     */
    boolean setup();

    /**
     * frame source change status to pause
     */
    void pause();

    /**
     * frame source resume work
     */
    void resume();

    /**
     * frame source stop work
     */
    void stop();

    /**
     * get frame type
     */
    FrameType getFrameType();

    /**
     * set seek time
     */
    void seekTo(long seekTime);

    /**
     * end stop frame
     */
    void end();

    /**
     * get out format
     */
    MediaFormat getOutFormat();

    /**
     * check setup has work
     */
    boolean hasSetup();

    /**
     * check paused
     */
    boolean hasPaused();

    /**
     * check end
     */
    boolean hasEnd();

    /**
     * check whether there is a next step
     */
    boolean hasNext();

    /**
     * next step,has next step will return true
     */
    boolean next();

    /**
     * onNext work
     */
    boolean onNext();

    public interface MediaFormatListener {
        void onMediaFormatChanged(MediaFormat format);
    }

    public interface FrameErrorListener {
        void onFrameError(Exception ex);
    }

    /**
     * All methods are optional, so a listener only overrides the stages it needs.
     */
    public interface FrameLifeCycleListener {
        default void onFrameSetup() {
        }

        default void onFramePause() {
        }

        default void onFrameResume() {
        }

        default void onFrameStop() {
        }
    }

    public interface FrameSeekListener {
        void onFrameSeekTo(long seekToTime);
    }

    /**
     * Available carries a frame whose data is valid only until the matching release. End is
     * signalled after the last frame.
     */
    public interface FrameBufferListener {
        default void onFrameBufferAvailable(FrameBuffer frameBuffer) {
        }

        default void onFrameBufferRelease(FrameBuffer frameBuffer) {
        }

        default void onFrameBufferEnd() {
        }
    }
}
