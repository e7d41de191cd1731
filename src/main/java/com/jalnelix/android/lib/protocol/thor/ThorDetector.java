/*
 * Holds static, stateless probes in a class that cannot be instantiated. The network probes all go
 * through activeNetwork, which turns any failure into null. The environment probes read build
 * constants, known file paths or the system class loader, and isHook, isEmulator and isRoot never
 * use their context.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;

/**
 * Description: device and network probes reported with each request's monitor data. Each probe
 * answers false (or "UNKNOWN") when it cannot tell.
 */
final class ThorDetector {

    /**
     * Candidate su locations. isRoot returns true as soon as any one of them exists.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    private ThorDetector() {
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        // Catching every exception makes a failed lookup look like having no network, so callers
        // cannot tell the two apart.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The detailed state of the active network (e.g. CONNECTED, BLOCKED); "NONE" without one.
     */
    @SuppressWarnings("deprecation")
    static String getNetworkDetailState(Context context) {
        if (context == null) {
            return "UNKNOWN";
        }
        NetworkInfo info = activeNetwork(context);
        // String.valueOf on the enum gives its constant name.
        return info != null ? String.valueOf(info.getDetailedState()) : "NONE";
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = context != null ? activeNetwork(context) : null;
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkBlocked(Context context) {
        NetworkInfo info = context != null ? activeNetwork(context) : null;
        return info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    static boolean isDeviceIdle(Context context) {
        // Doze mode can only be queried from API 23 (M), so older devices always report false.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isDeviceIdleMode();
    }

    /**
     * A cloned ("parallel") app runs inside another app's data folder, so its own package name
     * shows up more than once in its files path.
     */
    static boolean isParallel(Context context) {
        if (context == null) {
            return false;
        }
        try {
            String path = context.getFilesDir().getAbsolutePath();
            String pkg = context.getPackageName();
            // With package a.b, the path /data/data/a.b/files holds it once, so indexOf equals
            // lastIndexOf and the result is false. The path /data/data/host/a.b/data/a.b/files
            // holds it twice, so the result is true. If the name is absent, both return -1, which
            // also gives false.
            return path.indexOf(pkg) != path.lastIndexOf(pkg);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether a hooking framework (Xposed) is loaded in this process.
     */
    static boolean isHook(Context context) {
        try {
            // Passing false for initialize only looks the class up without running its static
            // code. Catching Throwable also covers linkage errors, and only classes visible to the
            // system loader are found.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static boolean isEmulator(Context context) {
        // A single match on any of these stock emulator build strings is enough.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    static boolean isRoot(Context context) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
