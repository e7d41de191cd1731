package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * Parameters of one pass of the two-pass blur: pass 0 blurs along x, pass 1 along y.
 */
public class Frame extends Style {
    private int passIndex;
    private int passOffset;
    private int radius;

    public synchronized void setPassIndex(int passIndex) {
        this.passIndex = passIndex;
    }

    public synchronized void setPassOffset(int passOffset) {
        this.passOffset = passOffset;
    }

    public synchronized int getRadius() {
        return radius;
    }

    public synchronized void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * The step between taps in pixels, along x on the first pass.
     */
    public synchronized int getOffsetX() {
        return passOffset;
    }

    /**
     * The step between taps in pixels, along y on the second pass.
     */
    public synchronized int getOffsetY() {
        return passIndex;
    }
}
