/*
 * Carries the per-frame duration in milliseconds; the package-private constructor means only
 * subclasses in this package create it.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

public class ResampleConfig {

    /**
     * 每帧的持续时长（毫秒）
     */
    private final int frameDurationMs;

    ResampleConfig(int frameDurationMs) {
        this.frameDurationMs = frameDurationMs;
    }

    public int getFrameDurationMs() {
        return frameDurationMs;
    }

}
