package com.jalnelix.android.lib.protocol.thor;

import android.os.Handler;
import android.os.Looper;

final class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * Runs the work on the main thread, after what is already queued there.
     */
    static void postOnUiThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
