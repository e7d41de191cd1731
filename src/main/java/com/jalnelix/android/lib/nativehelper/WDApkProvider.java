/*
 * Single-method callback interface; implementations compute a path string from an Android Context
 * and two strings.
 */
package com.jalnelix.android.lib.nativehelper;

import android.content.Context;

public interface WDApkProvider {
    String apkPath(Context context,String soPath,String soName);
}
