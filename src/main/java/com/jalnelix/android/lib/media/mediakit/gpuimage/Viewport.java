/*
 * Size2 plus an integer top-left origin, giving right and bottom edges and equality over both
 * origin and size.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import java.util.Objects;

public class Viewport extends Size2 {
    /**
     * The origin defaults to 0,0 and is set here only through setRect.
     */
    private int x;
    private int y;

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    /**
     * Copies the origin and the size; a null source leaves this unchanged.
     */
    public void setRect(Viewport that) {
        if (that == null) {
            return;
        }
        x = that.x;
        y = that.y;
        set(that);
    }

    /**
     * For example, left 10 with width 100 gives a right edge of 110.
     */
    public int getRight() {
        return x + getWidth();
    }

    public int getBottom() {
        return y + getHeight();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The getClass check runs first, so a Viewport never equals a plain Size2 of the same
        // size.
        if(!super.equals(o)) {
            return false;
        }
        Viewport viewport = (Viewport) o;
        return x == viewport.x && y == viewport.y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), x, y);
    }
}
