/*
 * Stand-in for the maker's utilities (com.fenvolin.android.lib.wdutils, not in the repo): a short
 * toast, handed on to the platform (on the main thread: callers show it from workers too).
 */
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class WDToastUtils {

    private WDToastUtils() {
    }

    public static void show(Context context, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(context, message));
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
