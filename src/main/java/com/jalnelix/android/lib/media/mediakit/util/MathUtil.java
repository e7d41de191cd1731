/*
 * Integer helpers for greatest common divisor, least common multiple, alignment and clamping,
 * which getMaxScaleSize combines to fit one size inside another.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.graphics.Point;

public class MathUtil {
    public static int maxCommonDivisor(int m, int n) {
        if (m == 0 || n == 0) {
            return 0;
        }
        int x;
        if (m < n) {
            x = m;
            m = n;
            n = x;
        }
        // Euclid's algorithm after putting the larger value first: (12, 18) swaps to (18, 12), 18
        // % 12 = 6, then (12, 6) returns 6.
        if (m % n == 0) {
            return n;
        }
        return maxCommonDivisor(n, m % n);
    }

    public static int minCommonMultiple(int m, int n) {
        if (m == 0 || n == 0) {
            return 0;
        }
        return (m * n) / maxCommonDivisor(m, n);
    }

    public static int alignMultiple(int x, int align) {
        if (align == 0) {
            return 0;
        }
        return (int) Math.ceil(x / align) * align;
    }

    public static Point getMaxScaleSize(int rw, int rh, int dw, int dh) {
        Point pt = new Point();
        // Shrinks only when the source exceeds the target in some dimension; otherwise, or with
        // any non-positive size, the source is returned as is. Example: 1920x1080 into 1280x1000
        // gives lcm 17280, steps 16 and 9, scale min(80, 111) = 80, so 1280x720.
        if(dw > 0 && dh > 0 && rw > 0 && rh > 0 && (rw > dw || rh > dh)){
            int commonMultiple = minCommonMultiple(rw, rh);
            int rwScale = commonMultiple / rh;
            int rhScale = commonMultiple / rw;
            int scale = Math.min(dw / rwScale, dh / rhScale);
            scale = alignMultiple(scale, 2);
            pt.x = rwScale * scale;
            pt.y = rhScale * scale;
        }else{
            pt.x = rw;
            pt.y = rh;
        }
        return pt;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
