/*
 * Holds the shape values that ShapeRenderer uploads as uniforms on each draw. Every getter is
 * synchronized on the instance.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

public class ShapeParams extends Style {

    /**
     * Packed ARGB. The default 0 is transparent black, which ShapeRenderer uploads as (0, 0, 0,
     * 0).
     */
    private int fillColor=0;
    private float reverse;
    private float angle;
    /**
     * Width and height default to 1 and radius to 0.5. The other values start at 0.
     */
    private float width = 1.0f;
    private float height = 1.0f;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float roundness;
    private float radius = 0.5f;

    public ShapeParams() {

    }

    public synchronized int getFillColor() {
        return fillColor;
    }

    public synchronized float getReverse() {
        return reverse;
    }

    public synchronized float getAngle() {
        return angle;
    }

    public synchronized float getWidth() {
        return width;
    }

    public synchronized float getHeight() {
        return height;
    }

    public synchronized float getPositionX() {
        return positionX;
    }

    public synchronized float getPositionY() {
        return positionY;
    }

    public synchronized float getPositionZ() {
        return positionZ;
    }

    public synchronized float getRoundness() {
        return roundness;
    }

    public synchronized float getRadius() {
        return radius;
    }
}
