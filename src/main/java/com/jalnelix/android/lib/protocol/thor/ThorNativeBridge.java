/*
 * Loads the native "thor" library once, in the static initializer, and exposes its functions
 * through public static wrappers that each pass their arguments to the matching private native
 * method. Loading tries System.loadLibrary up to three times. An attempt counts as good only when
 * native_v then returns a non-empty string. If no attempt succeeds, it falls back to
 * WDNativeHelper.loadLibrary, which needs the context from ThorManager and gets an APK path from
 * the configured ThorApkProvider.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.util.Log;

import com.jalnelix.android.lib.nativehelper.WDApkProvider;
import com.jalnelix.android.lib.nativehelper.WDNativeHelper;

import java.util.Map;

public final class ThorNativeBridge {

    static {
        boolean loaded = false;
        int loadNumAttempts = 0;
        // Stops after the first attempt that yields a version, or after the third try.
        while (loadNumAttempts < 3 && !loaded) {
            loadNumAttempts++;
            try {
                System.loadLibrary("thor");
                // If the library did not load, this call throws UnsatisfiedLinkError. The
                // Throwable catch below logs it before the next attempt.
                String version = native_v();
                // 检测加载没加载成功，调用一下会crash的方法
                if (version != null && version.length() > 0) {
                    loaded = true;
                }
                Log.e("ThorNativeBridge", "loadLibrary isLoadSuccessful：" + loaded + " loadNumAttempts:" + loadNumAttempts);
                Log.e("ThorNativeBridge", "version from System.loadLibrary(): " + version);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        if (!loaded) {
            // When there is no context yet, the fallback is skipped and the class is left without
            // its native code. Later wrapper calls then throw at the native call.
            Context context = ThorManager.getInstance().getContext();
            if (context != null) {
                WDNativeHelper.loadLibrary(context, "thor", 4, new WDApkProvider() {
                    @Override
                    public String apkPath(Context context, String abi, String moduleName) {
                        // The provider is looked up when the helper asks for a path, not when the
                        // class loads. If none is configured, the path is null.
                        ThorApkProvider apkProvider = ThorManager.getInstance().getApkProvider();
                        if (apkProvider != null) {
                            return apkProvider.apkPath(context, abi, moduleName);
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * The same native call that the initializer uses to confirm loading.
     */
    public static String v() {
        return native_v();
    }

    public static byte[] e(Context context, String appAliasKey, byte[] inputBytes) {
        return native_e(context, appAliasKey, inputBytes);
    }

    public static byte[] d(Context context, String appAliasKey, byte[] inputBytes) {
        return native_d(context, appAliasKey, inputBytes);
    }

    public static String s(Context context, String appKey, Map<String, String> paramsMap) {
        return native_s(context, appKey, paramsMap);
    }

    public static byte[] s_e(Context context, String appAliasKey, byte[] inputBytes) {
        return native_s_e(context, appAliasKey, inputBytes);
    }

    public static byte[] s_d(Context context, String appAliasKey, byte[] inputBytes) {
        return native_s_d(context, appAliasKey, inputBytes);
    }

    public static String s_s(Context context, String appKey, Map<String, String> paramsMap) {
        return native_s_s(context, appKey, paramsMap);
    }

    public static String s_a(Context context, String appKey) {
        return native_s_a(context, appKey);
    }

    private static native String native_v();

    private static native byte[] native_e(Context context, String appAliasKey, byte[] inputBytes);

    private static native byte[] native_d(Context context, String appAliasKey, byte[] inputBytes);

    private static native String native_s(Context context, String hashKey, Map<String, String> paramsMap);

    private static native byte[] native_s_e(Context context, String appAliasKey, byte[] inputBytes);

    private static native byte[] native_s_d(Context context, String appAliasKey, byte[] inputBytes);

    private static native String native_s_s(Context context, String hashKey, Map<String, String> paramsMap);

    private static native String native_s_a(Context context, String appKey);

}
