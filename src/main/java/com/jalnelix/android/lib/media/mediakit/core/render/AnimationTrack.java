/*
 * Holds one animated style for a timeline item: the current target, the target it replaced, and
 * the frame window in which it plays. Every accessor synchronizes on the track, so setTarget moves
 * target into previous as one step. The timeline renderer recomputes the frame count on each seek
 * from the offset and end time.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class AnimationTrack<T extends Style> {

    private TimeInterpolator interpolator = new LinearInterpolator();
    private KeyframeInterpolator<T> updater;
    private T target;
    private T previous;
    /**
     * -1 means no end is set, and the renderer then uses the item's length as the end.
     */
    private int endTime = -1;
    private int frameOffset;
    private int frameCount;

    public synchronized KeyframeInterpolator<T> getUpdater() {
        return updater;
    }

    public synchronized TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public synchronized T getTarget() {
        return target;
    }

    public synchronized void setTarget(T target) {
        this.previous = this.target;
        this.target = target;
    }

    public synchronized T getPrevious() {
        return previous;
    }

    public synchronized int getFrameOffset() {
        return frameOffset;
    }

    public synchronized void setFrameOffset(int timeOffset) {
        this.frameOffset = timeOffset;
    }

    public synchronized int getEndTime() {
        return endTime;
    }

    public synchronized void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    synchronized void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
}
