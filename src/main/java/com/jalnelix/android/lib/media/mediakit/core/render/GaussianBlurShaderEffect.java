/*
 * Parameter holder read by GaussianBlurEffectRender. The radius 0 means the input passes through
 * unchanged, and the renderer caps it at 100. The integer direction, default (1, 0), is divided by
 * the texture size to get a per-tap step along x only.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * 高斯模糊
 */
class GaussianBlurShaderEffect extends ShaderEffect {
    private int blurRadius = 0;
    private int directionX = 1;
    private int directionY = 0;

    public synchronized int getBlurRadius() {
        return blurRadius;
    }

    public synchronized void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public synchronized int getDirectionX() {
        return directionX;
    }

    public synchronized void setDirectionX(int directionX) {
        this.directionX = directionX;
    }

    public synchronized int getDirectionY() {
        return directionY;
    }

    public synchronized void setDirectionY(int directionY) {
        this.directionY = directionY;
    }

}
