/*
 * Holds the settings for a filter shader effect: a current LUT path, a next LUT path with its
 * intensity, and a horizontal ratio. Each accessor is synchronized on the instance, so a value set
 * on one thread is visible to a reader on another. Related values are set by separate calls and
 * are not updated together atomically.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class FilterShaderEffect extends ShaderEffect {
    /**
     * Defaults to 1; the next-LUT intensity below defaults to 0.5, and both LUT paths start as
     * null.
     */
    private float horizontalRatio = 1f;
    private String lutPath;
    private String nextLutPath;
    private float nextLutIntensity = 0.5f;

    public synchronized String getLutPath() {
        return lutPath;
    }

    public synchronized void setLutPath(String lutPath) {
        this.lutPath = lutPath;
    }

    public synchronized String getNextLutPath() {
        return nextLutPath;
    }

    public synchronized void setNextLutPath(String nextLutPath) {
        this.nextLutPath = nextLutPath;
    }

    public synchronized float getHorizontalRatio() {
        return horizontalRatio;
    }

    public synchronized void setHorizontalRatio(float horizontalRatio) {
        this.horizontalRatio = horizontalRatio;
    }

    public synchronized float getNextLutIntensity() {
        return nextLutIntensity;
    }

    public synchronized void setNextLutIntensity(float nextLutIntensity) {
        this.nextLutIntensity = nextLutIntensity;
    }
}
