package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Description: where to find the APK that holds the native library, when it is not the app's own.
 */
public interface ThorApkProvider {

    String apkPath(Context context, String abi, String moduleName);
}
