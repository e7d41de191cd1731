/*
 * Stand-in for the maker's utilities (com.fenvolin.android.lib.wdutils, not in the repo): a short
 * toast, handed on to the platform.
 */
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.widget.Toast;

public final class WDToastUtils {

    private WDToastUtils() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
