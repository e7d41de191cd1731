/*
 * Describes one animated effect: start and end keyframes, the evaluator that blends them, the
 * interpolator that reshapes progress, and a window in milliseconds. Every accessor is
 * synchronized on the instance, so a thread reading a field sees the latest value written by
 * another thread.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class VideoEffect<T extends ShaderEffect> {
    private ShaderEffectEvaluator<T> shaderEffectEvaluator;
    private T startEffect;
    private T endEffect;
    /**
     * The constructor sets this to a LinearInterpolator, so progress passes through unchanged
     * unless it is replaced.
     */
    private TimeInterpolator interpolator;
    private int startTimeMs;
    /**
     * Starts at -1 rather than 0 until setEndTimeMs is called.
     */
    private int endTimeMs = -1;
    private int durationTimeMs;

    public VideoEffect() {
        interpolator = new LinearInterpolator();
    }

    public synchronized ShaderEffectEvaluator<T> getEffectEvaluator() {
        return shaderEffectEvaluator;
    }


    public synchronized void setEffectEvaluator(ShaderEffectEvaluator<T> shaderEffectEvaluator) {
        this.shaderEffectEvaluator = shaderEffectEvaluator;
    }

    public synchronized TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public synchronized void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public synchronized T getStartEffect() {
        return startEffect;
    }

    public synchronized void setStartEffect(T startEffect) {
        this.startEffect = startEffect;
    }

    public synchronized T getEndEffect() {
        return endEffect;
    }

    public synchronized void setEndEffect(T endEffect) {
        this.endEffect = endEffect;
    }

    public synchronized int getStartTimeMs() {
        return startTimeMs;
    }

    public synchronized void setStartTimeMs(int startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public synchronized int getEndTimeMs() {
        return endTimeMs;
    }

    public synchronized void setEndTimeMs(int endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    public synchronized int getDurationTimeMs() {
        return durationTimeMs;
    }

    /**
     * This setter is package-private, so only code in this package can set the duration, unlike
     * the public start and end time setters.
     */
    synchronized void setDurationTimeMs(int durationTimeMs) {
        this.durationTimeMs = durationTimeMs;
    }

    /**
     * This pair reads and writes the same field as getEffectEvaluator and setEffectEvaluator, so a
     * call to either setter replaces the value seen by both getters.
     */
    public synchronized ShaderEffectEvaluator<T> getShaderEffectEvaluator() {
        return shaderEffectEvaluator;
    }

    public synchronized void setShaderEffectEvaluator(ShaderEffectEvaluator<T> shaderEffectEvaluator) {
        this.shaderEffectEvaluator = shaderEffectEvaluator;
    }
}
