package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * 轻量的可回收资源-线程安全
 */
public abstract class RecyclableFrame {
    /**
     * Three units of the same timestamp. Each setter derives the other two from the value it is
     * given, so the three always move together.
     */
    private long timestampMs;
    private long timestampUs;
    private int seconds;
    boolean recycled;

    public synchronized int getSeconds() {
        return seconds;
    }

    public synchronized long getTimestampMs() {
        return timestampMs;
    }

    public synchronized long getTimestampUs() {
        return timestampUs;
    }

    public synchronized void setSeconds(int seconds) {
        this.seconds = seconds;
        // The long multiply avoids int overflow. For example, 2 s gives 2000 ms and 2000000 us.
        timestampMs = seconds * 1000L;
        timestampUs = timestampMs * 1000L;
        checkNotRecycled();
    }

    public synchronized void setTimestampMs(long timestampMs) {
        this.timestampMs = timestampMs;
        timestampUs = timestampMs * 1000L;
        // Division truncates toward zero, so 1999 ms becomes 1 s.
        seconds = (int) (timestampMs / 1000L);
        checkNotRecycled();
    }

    void checkNotRecycled() {
        if (isRecycled()) {
            throw new IllegalStateException("can do this, it is recycled");
        }
    }

    public synchronized boolean isRecycled() {
        return recycled;
    }

    synchronized void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public synchronized void recycle() {
        if (recycled) {
            return;
        }
        recycled = true;
        // The fields are cleared inside the lock. Subclasses extend reset2 to return the frame to
        // their own pool.
        reset2();
    }

    void reset2() {
        timestampMs = 0;
        timestampUs = 0;
        seconds = 0;
    }
}
