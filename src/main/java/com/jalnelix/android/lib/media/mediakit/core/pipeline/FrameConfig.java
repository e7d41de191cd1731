/*
 * Holds frame-rate settings. The interval is 1000 / fps in whole milliseconds, so the builder's
 * default of 30 fps gives 33 ms.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

/**
 * Frame 配置
 */
public class FrameConfig extends FrameInterval {
    private final int fps;

    private FrameConfig(int fps) {
        super(1000 / fps);
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    public static final class Builder {
        private int fps = 30;

        public FrameConfig build() {
            return new FrameConfig(fps);
        }
    }
}
