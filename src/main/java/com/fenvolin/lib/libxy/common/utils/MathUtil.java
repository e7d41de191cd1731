/*
 * Static helpers for comparing floating-point values, reading the screen width, converting dp to
 * pixels and building an android.resource URI string for a resource id.
 */
package com.fenvolin.lib.libxy.common.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class MathUtil {

    private MathUtil() {
    }

    public static boolean floatEqual(float a, float b, int precision) {

        // Float.compare returns 0 only for identical values. It counts NaN as equal to NaN and
        // 0.0f as unequal to -0.0f.
        return Float.compare(a, b) == 0;
    }

    public static boolean doubleEqual(double a, double b, int precision) {
        return Double.compare(a, b) == 0;
    }


    public static final int getScreenWidth(Context context) {
        return getScreenBounds(context).width();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest. For example, 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    private static final Rect getScreenBounds(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        Rect rect = new Rect();
        Point point = new Point();
        display.getSize(point);
        // getSize reports the size in the current orientation. At 90 or 270 degrees the axes are
        // swapped back, so width() is the rotation-0 width; a 1080x1920 screen held sideways still
        // gives 1080.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            rect.bottom = point.y;
            rect.right = point.x;
        } else {
            rect.bottom = point.x;
            rect.right = point.y;
        }
        return rect;
    }

    public static String getUri(Context context, int resourceId) {

        Uri uri = Uri.parse("android.resource://" +
                context.getResources().getResourcePackageName(resourceId)
                + "/" + context.getResources().getResourceTypeName(resourceId)
                + "/" + context.getResources().getResourceEntryName(resourceId));
        return uri.toString();
    }
}
