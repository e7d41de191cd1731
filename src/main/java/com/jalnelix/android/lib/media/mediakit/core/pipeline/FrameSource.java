/*
 * Lifecycle task that, once available, starts output a single time and produces output on each
 * flush. It passes frames and format changes to an optional listener.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * 生成
 */
public abstract class FrameSource<T extends RecyclableFrame> extends LifecycleTask {
    /**
     * Separate from the started flag in LifecycleTask. start() prepares the task, and startOutput()
     * starts output once, only while the task is available.
     */
    private boolean started;
    private Listener listener;

    protected abstract void onStartOutput();

    protected abstract void onFlush();

    /**
     * Does nothing before a successful start or after release.
     */
    public final void startOutput() {
        if (!isAvailable()) {
            return;
        }
        if (!started) {
            started = true;
            onStartOutput();
        }
    }

    public final void flush() {
        if (!isAvailable()) {
            return;
        }
        onFlush();
    }

    void notifyFrame(CodecOutputFrame frame) {
        // Reading the field once means the null check and the call use the same listener, even if
        // setListener runs in between.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFrameReady(frame);
        }
    }

    void notifyFormat(android.media.MediaFormat format) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFormatChanged(format);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onFrameReady(CodecOutputFrame frame);

        void onFormatChanged(android.media.MediaFormat format);
    }
}
