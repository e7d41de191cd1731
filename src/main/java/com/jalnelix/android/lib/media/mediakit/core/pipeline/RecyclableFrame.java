package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * 轻量的可回收资源-线程安全
 */
public abstract class RecyclableFrame {
    /**
     * Three units of the same timestamp. Each setter derives the other two from the value it is
     * given, so the three always move together.
     */
    private long timeUs;
    private long timeNs;
    private int timeMs;
    boolean recycled;

    public synchronized int getTimeMs() {
        return timeMs;
    }

    public synchronized long getTimeUs() {
        return timeUs;
    }

    public synchronized long getTimeNs() {
        return timeNs;
    }

    public synchronized void setTimeMs(int timeMs) {
        this.timeMs = timeMs;
        // The long multiply avoids int overflow. For example, 2000 ms gives 2000000 us and
        // 2000000000 ns.
        timeUs = timeMs * 1000L;
        timeNs = timeUs * 1000L;
        checkNotRecycled();
    }

    public synchronized void setTimeUs(long timeUs) {
        this.timeUs = timeUs;
        timeNs = timeUs * 1000L;
        // Division truncates toward zero, so 1999 us becomes 1 ms.
        timeMs = (int) (timeUs / 1000L);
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
        // The fields are cleared inside the lock. Subclasses extend onRecycle to return the frame
        // to their own pool.
        onRecycle();
    }

    void onRecycle() {
        timeUs = 0;
        timeNs = 0;
        timeMs = 0;
    }
}
