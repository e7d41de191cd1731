/*
 * Value object for a layer's geometry and font size, which sorts from highest to lowest z-order.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

/**
 * Implements raw Comparable, so compareTo accepts any Object and throws ClassCastException for
 * anything that is not a Layer.
 */
public class Layer implements Comparable {

    private float zOrder;
    private float x;
    private float y;
    private float pivotX;
    private float width;
    private float height;
    private float rotation;
    private float scale;
    private float skewX;
    private float shear = 0;
    /**
     * order and alpha are left out of equals and hashCode, so two layers that differ only in these
     * are equal.
     */
    private int order = -1;
    private int alpha = 1;
    private float fontSize = 20;

    @Override
    public int compareTo(Object o) {
        return compareByZ((Layer) o);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }

    public float getZOrder() {
        return zOrder;
    }

    public float getScale() {
        return scale;
    }

    public float getSkewX() {
        return skewX;
    }

    public float getShear() {
        return shear;
    }

    public float getFontSize() {
        return fontSize;
    }

    // Higher z-order sorts first
    public int compareByZ(Layer o) {
        // For example, z 3 against z 1 gives 2, which returns -1 and puts the z 3 layer first. A
        // NaN difference fails both tests and counts as equal.
        float compared = getZOrder() - o.getZOrder();
        if(compared > 0) {
            return -1;
        }
        if(compared < 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Layer layer = (Layer) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Float.compare(layer.x, x) == 0 && Float.compare(layer.y, y) == 0
                && Float.compare(layer.pivotX, pivotX) == 0 && Float.compare(layer.width, width) == 0
                && Float.compare(layer.height, height) == 0 && Float.compare(layer.rotation, rotation) == 0
                && Float.compare(layer.scale, scale) == 0 && Float.compare(layer.skewX, skewX) == 0
                && Float.compare(layer.zOrder, zOrder) == 0 && Float.compare(layer.shear, shear) == 0
                && Float.compare(layer.fontSize, fontSize) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven floats that equals compares, so equal layers always get the same
        // hash.
        return java.util.Arrays.hashCode(new float[] {x, y, pivotX, width, height, rotation, scale, skewX,
                zOrder, shear, fontSize});
    }
}
