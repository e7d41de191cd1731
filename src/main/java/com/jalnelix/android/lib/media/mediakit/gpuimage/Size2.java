/*
 * Mutable width and height pair with value equality; volatile fields make each write visible to
 * other threads.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import java.util.Objects;

public class Size2 {
    private volatile int width;
    private volatile int height;

    /**
     * Leaves both sides at 0, which isEmpty reports as empty.
     */
    public Size2() {

    }

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Size2 that = (Size2) o;
        return width == that.width && height == that.height;
    }

    /**
     * Copies the two dimensions with separate writes; a null source leaves this size unchanged.
     */
    public void set(Size2 that) {
        if (that == null) {
            return;
        }
        setWidth(that.getWidth());
        setHeight(that.getHeight());
    }

    /**
     * For example, 0x100 or -1x5 both count as empty.
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }
}
