/*
 * Holds the fixed step between frames in milliseconds, set once at construction.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * Frame 间隔时间
 */
public class FrameInterval {

    private final int intervalMs;

    FrameInterval(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public int getIntervalMs() {
        return intervalMs;
    }
}
