/*
 * Prepares and starts at most once and releases at most once. onStart and onRelease run only when
 * onPrepare returned true, and isAvailable turns false after release.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * Frame 生命周期任务
 */
public abstract class LifecycleTask {
    private boolean started;
    private boolean released;
    private boolean available;

    protected abstract void onRelease();

    public final boolean isAvailable() {
        return available && !released;
    }

    protected abstract boolean onPrepare();

    protected abstract void onStart();

    public final void start() {
        if (started) {
            return;
        }
        started = true;
        available = onPrepare();
        if (available) {
            onStart();
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (started && available) {
            onRelease();
        }
    }
}
