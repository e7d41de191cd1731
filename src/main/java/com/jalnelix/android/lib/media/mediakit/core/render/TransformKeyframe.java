/*
 * Holds one keyframe's 3D transform: parent offsets, scale and rotation per axis, plus integer
 * scale and mirror types. TransformAnimator interpolates the float fields linearly between two
 * keyframes into a third and resets instances to identity values. Plain state with no validation:
 * setters accept any number.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * Keyframe of transform values. Every accessor is synchronized on the instance. Note that
 * scaleType and mirrorType default to -1, while TransformAnimator.reset sets 2 and 0.
 */
public class TransformKeyframe extends Style {

    /**
     * Reset to 0 by TransformAnimator and blended linearly, like the other offsets.
     */
    private float parentOffsetX;

    private float parentOffsetY;

    private float parentOffsetZ;

    /**
     * scaleX and scaleY default to 1, not 0, matching the values TransformAnimator.reset sets.
     */
    private float scaleX = 1;

    private float scaleY = 1;

    /**
     * Defaults to 1 like scaleX and scaleY, so a fresh keyframe does not collapse depth.
     */
    private float scaleZ = 1;

    /**
     * Rotations are plain numbers with no wrap-around. Blending 0 to 350 at factor 0.5 gives 175,
     * not the short way round through 355.
     */
    private float rotateX;

    private float rotateY;

    private float rotateZ;

    /**
     * Stored as a raw int with no range check.
     */
    private int scaleType = -1;

    private int mirrorType = -1;

    public TransformKeyframe() {
    }

    public synchronized float getParentOffsetX() {
        return parentOffsetX;
    }

    public synchronized void setParentOffsetX(float parentOffsetX) {
        this.parentOffsetX = parentOffsetX;
    }

    public synchronized float getParentOffsetY() {
        return parentOffsetY;
    }

    public synchronized void setParentOffsetY(float parentOffsetY) {
        this.parentOffsetY = parentOffsetY;
    }

    public synchronized float getParentOffsetZ() {
        return parentOffsetZ;
    }

    public synchronized void setParentOffsetZ(float parentOffsetZ) {
        this.parentOffsetZ = parentOffsetZ;
    }

    public synchronized float getScaleX() {
        return scaleX;
    }

    public synchronized void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public synchronized float getScaleY() {
        return scaleY;
    }

    public synchronized void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public synchronized float getScaleZ() {
        return scaleZ;
    }

    public synchronized void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public synchronized float getRotateX() {
        return rotateX;
    }

    public synchronized void setRotateX(float rotateX) {
        this.rotateX = rotateX;
    }

    public synchronized float getRotateY() {
        return rotateY;
    }

    public synchronized void setRotateY(float rotateY) {
        this.rotateY = rotateY;
    }

    public synchronized float getRotateZ() {
        return rotateZ;
    }

    public synchronized void setRotateZ(float rotateZ) {
        this.rotateZ = rotateZ;
    }

    public synchronized int getScaleType() {
        return scaleType;
    }

    public synchronized void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public synchronized void setMirrorType(int mirrorType) {
        this.mirrorType = mirrorType;
    }

    public synchronized int getMirrorType() {
        return mirrorType;
    }
}
