/*
 * Process-wide entry point for the media library: init keeps the application context in a static
 * field and, unless ConfigManager's fast-app flag is on, fills CodecSelector's codec list;
 * isDebuggable reads that stored context, so it only gives a real answer after init.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.jalnelix.android.lib.configmap.ConfigManager;
import com.jalnelix.android.lib.media.mediakit.codec.CodecSelector;

public class MediaKit {
    private static volatile MediaKit instance;
    private static Context appContext;
    private static volatile Boolean debuggable = null;

    private MediaKit() {
    }

    public static MediaKit getInstance() {
        if (instance == null) {
            synchronized (MediaKit.class) {
                if (instance == null) {
                    instance = new MediaKit();
                }
            }
        }
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void init(Context context) {
        if (context != null) {
            // Keeping the application context rather than the caller's means the static field
            // never references a shorter-lived context such as an Activity.
            appContext = context.getApplicationContext();
        }

        if (!ConfigManager.getInstance().isFastAppEnabled()) {
            CodecSelector.loadCodecs();
        }
    }

    public static boolean isDebuggable() {
        if (debuggable != null) {
            return debuggable;
        }

        Context context = appContext;
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null) {
            return false;
        }
        // Cached only here; the early false returns are not cached, so a call made before init is
        // evaluated again later.
        debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable;
    }
}
