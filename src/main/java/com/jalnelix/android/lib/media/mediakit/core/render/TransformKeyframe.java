package com.jalnelix.android.lib.media.mediakit.core.render;

/**
 * Keyframe of transform and colour values. Every accessor is synchronized on the instance. Note
 * that blendMode and filterType default to -1, while TransformAnimator.reset sets 2 and 0.
 */
public class TransformKeyframe extends Style {

    private float rotation;

    private float scale;

    private float translateX;

    /**
     * translateY and translateZ default to 1, not 0, matching the values TransformAnimator.reset
     * sets.
     */
    private float translateY = 1;

    private float translateZ = 1;

    private float alpha = 1;

    private float brightness;

    private float contrast;

    private float saturation;

    private int blendMode = -1;

    private int filterType = -1;

    public TransformKeyframe() {
    }

    public synchronized float getRotation() {
        return rotation;
    }

    public synchronized void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized float getTranslateX() {
        return translateX;
    }

    public synchronized void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public synchronized float getTranslateY() {
        return translateY;
    }

    public synchronized void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public synchronized float getTranslateZ() {
        return translateZ;
    }

    public synchronized void setTranslateZ(float translateZ) {
        this.translateZ = translateZ;
    }

    public synchronized float getAlpha() {
        return alpha;
    }

    public synchronized void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public synchronized float getBrightness() {
        return brightness;
    }

    public synchronized void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public synchronized float getContrast() {
        return contrast;
    }

    public synchronized void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public synchronized float getSaturation() {
        return saturation;
    }

    public synchronized void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public synchronized int getBlendMode() {
        return blendMode;
    }

    public synchronized void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public synchronized void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public synchronized int getFilterType() {
        return filterType;
    }
}
