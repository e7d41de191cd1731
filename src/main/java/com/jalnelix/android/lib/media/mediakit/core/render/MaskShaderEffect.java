/*
 * Holds the parameters of a mask shader effect: a fill color, roundness, reverse and angle values,
 * a 3D offset, a 2D dimension and a radius. Every accessor is synchronized on the instance. A
 * reader on another thread therefore sees each single value up to date, but values set by separate
 * calls, such as offsetX then offsetY, can be observed half-updated. No value is range-checked
 * here.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/*
 具体的shader特效
 */
public class MaskShaderEffect extends ShaderEffect {
    /**
     * All fields start at zero except dimensionX and dimensionY, which default to 1, and radius,
     * which defaults to 0.5.
     */
    private int fillColor = 0;
    private float roundness;
    private float reverse;
    private float angle;

    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float dimensionX = 1;
    private float dimensionY = 1;
    private float radius = 0.5f;

    public synchronized int getFillColor() {
        return fillColor;
    }

    public synchronized void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public synchronized float getReverse() {
        return reverse;
    }

    public synchronized void setReverse(float reverse) {
        this.reverse = reverse;
    }

    public synchronized float getAngle() {
        return angle;
    }

    public synchronized void setAngle(float angle) {
        this.angle = angle;
    }

    public synchronized float getDimensionX() {
        return dimensionX;
    }

    public synchronized void setDimensionX(float dimensionX) {
        this.dimensionX = dimensionX;
    }

    public synchronized float getDimensionY() {
        return dimensionY;
    }

    public synchronized void setDimensionY(float dimensionY) {
        this.dimensionY = dimensionY;
    }

    public synchronized float getOffsetX() {
        return offsetX;
    }

    public synchronized void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public synchronized float getOffsetY() {
        return offsetY;
    }

    public synchronized void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public synchronized float getOffsetZ() {
        return offsetZ;
    }

    public synchronized void setOffsetZ(float offsetZ) {
        this.offsetZ = offsetZ;
    }

    public synchronized float getRoundness() {
        return roundness;
    }

    public synchronized void setRoundness(float roundness) {
        this.roundness = roundness;
    }

    public synchronized float getRadius() {
        return radius;
    }

    public synchronized void setRadius(float radius) {
        this.radius = radius;
    }
}
