/*
 * Stores one listener per IMediaPlayer event type and gives subclasses null-safe notifyOn methods
 * that forward an event to whichever listener is currently set, passing this player as the source.
 * Subclasses wire their engine's callbacks into these protected helpers, while clients only see
 * the setters. Each setter replaces the previous listener, and passing null turns that event off;
 * resetListeners drops all eight at once, after which every notify call does nothing.
 */
package com.jalnelix.android.lib.vdplayer.player;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    /**
     * At most one listener is kept per event, so a later set call overwrites the earlier one and
     * registrations never accumulate.
     */
    private OnPreparedListener        onPreparedListener;
    private OnCompletionListener      onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener    onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener           onErrorListener;
    private OnInfoListener            onInfoListener;
    private OnTimedTextListener       onTimedTextListener;

    @Override
    public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener onSeekCompleteListener) {
        this.onSeekCompleteListener = onSeekCompleteListener;
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener onVideoSizeChangedListener) {
        this.onVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    @Override
    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnInfoListener(final OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    @Override
    public void setOnTimedTextListener(final OnTimedTextListener onTimedTextListener) {
        this.onTimedTextListener = onTimedTextListener;
    }

    /**
     * Clearing every field stops a released player from delivering events and from holding client
     * callbacks; AndroidMediaPlayer calls this from release.
     */
    public void resetListeners() {
        onPreparedListener = null;
        onBufferingUpdateListener = null;
        onCompletionListener = null;
        onSeekCompleteListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onTimedTextListener = null;
    }

    /**
     * The notify helpers are final, so every subclass gets the same null check and passes this
     * wrapper, not its engine object, to listeners.
     */
    protected final void notifyOnPrepared() {
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    protected final void notifyOnCompletion() {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    protected final void notifyOnBufferingUpdate(final int percent) {
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    protected final void notifyOnSeekComplete() {
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(this);
        }
    }

    protected final void notifyOnVideoSizeChanged(final int width, final int height) {
        if (onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
        }
    }

    /**
     * Returns whether the error was handled: false when no listener is set or the listener returns
     * false, and the && short-circuit keeps onError from being called on a null listener.
     */
    protected final boolean notifyOnError(final int what, final int extra) {
        return onErrorListener != null && onErrorListener.onError(this, what, extra);
    }

    /**
     * Same handled-flag rule as notifyOnError, applied to info events.
     */
    protected final boolean notifyOnInfo(final int what, final int extra) {
        return onInfoListener != null && onInfoListener.onInfo(this, what, extra);
    }

    protected final void notifyOnTimedText(final VDTimedText text) {
        if (onTimedTextListener != null) {
            onTimedTextListener.onTimedText(this, text);
        }
    }

}
