/*
 * Builds a video resampling config from a frame rate, which defaults to 30 fps, and derives the
 * per-frame duration from it.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

/**
 * 视频重采样配置
 *
 */
public class VideoResampleConfig extends ResampleConfig {

    private final int frameRate;

    private VideoResampleConfig(int frameRate) {
        // Integer division truncates the result, so 30 fps gives 33 ms and 60 fps gives 16 ms; a
        // frame rate of 0 throws ArithmeticException.
        super(1000 / frameRate);
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public static final class Builder {

        private int frameRate = 30;

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoResampleConfig build() {
            return new VideoResampleConfig(frameRate);
        }

    }
}
