/*
 * Holds the process-wide application context and a lazily created singleton. Its init prepares the
 * media codec list unless the fast-app config is enabled, and isDebuggable reads the debuggable
 * flag from that stored context.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.jalnelix.android.lib.configmap.ConfigManager;
import com.jalnelix.android.lib.media.mediakit.codec.util.MediaCodecUtils;

public class WDMediaKit {

    private static Context context;

    private static volatile Boolean appDebuggable = null;


    private WDMediaKit() {
    }

    private volatile static WDMediaKit instance;

    public static WDMediaKit getSDK() {
        if (instance == null) {
            synchronized (WDMediaKit.class) {
                if (instance == null) {
                    instance = new WDMediaKit();
                }
            }
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public void init(Context context) {
        if (context != null) {
            // Stores the application context rather than the passed one; a null argument keeps the
            // previous value.
            WDMediaKit.context = context.getApplicationContext();
        }

        if (!ConfigManager.getInstance().isFastAppEnabled()) {
            MediaCodecUtils.initMediaCodeList();
        }
    }

    public static boolean isDebuggable() {

        if (appDebuggable != null) {
            return appDebuggable;
        }

        // Returns false without caching, so a call made before init can still report true later.
        if (context == null) {
            return false;
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo == null) return false;
        appDebuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return appDebuggable;

    }



}
