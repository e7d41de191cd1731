/*
 * Queues work on the main thread; it runs later even when called there.
 */
package com.fenvolin.videolib.upload.netcore;

import android.os.Handler;
import android.os.Looper;

public class NetUtil {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void runInUIThread(Runnable runnable) {
        UI.post(runnable);
    }
}
