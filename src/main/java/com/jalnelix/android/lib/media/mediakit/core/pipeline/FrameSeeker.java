/*
 * Tracks a playback position snapped to multiples of a step, from 0 up to a maximum. start() seeks
 * to 0, and nextFrame stamps each created frame with the current position. A seek outside that
 * range clamps the position and makes isEnded report true.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

/**
 * 帧 Seek
 */
public abstract class FrameSeeker<T extends RecyclableFrame> extends LifecycleTask {
    private boolean seekPending;
    /**
     * Starting 1000 ms before zero makes the first seek(0) pass the step check. With a 33 ms step,
     * it calls onSeekDelta(1000, 0).
     */
    private int currentPositionMs = -1000;

    protected abstract void onSeek(int ms);

    protected abstract void onSeekDelta(int delta, int ms);

    protected abstract boolean isEndOfStream();

    protected abstract int getStepMs();

    protected abstract int getMaxPosition();

    @Override
    protected void onStart() {
        seek(0);
    }

    public final void seek(int ms) {
        if (!checkReady()) {
            return;
        }

        int stepMs = getStepMs();
        int maxPosition = getMaxPosition();
        if (ms >= 0 && ms <= maxPosition) {
            seekPending = false;

            // Moves smaller than one step are ignored. With a 33 ms step at position 0, seek(95)
            // snaps to 66 and reports a delta of 66.
            if (Math.abs(ms - currentPositionMs) < stepMs) {
                return;
            }

            ms = ms / stepMs * stepMs;
            int delta = ms - currentPositionMs;
            onSeekDelta(delta, ms);
            currentPositionMs = ms;
        } else {
            // With a maximum of 3000 and a step of 33, seek(5000) stores 2970 without calling
            // onSeekDelta.
            currentPositionMs = MathUtil.clamp(ms, 0, maxPosition) / stepMs * stepMs;
            seekPending = true;
        }
    }

    private boolean checkReady() {
        if (!isAvailable()) {
            LogUtils.throwDebugError("frameDecoder is not available");
            return false;
        }

        return true;
    }

    protected abstract T createFrame();

    public final T nextFrame() {
        if (!checkReady()) {
            return null;
        }
        if (isEnded()) {
            return null;
        }

        T frame = createFrame();
        if (frame != null) {
            frame.setTimeMs(currentPositionMs);
        }

        return frame;
    }

    public final boolean isEnded() {
        return (seekPending && isAvailable()) || isEndOfStream();
    }
}
