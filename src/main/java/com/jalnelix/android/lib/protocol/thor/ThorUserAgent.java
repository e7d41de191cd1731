/*
 * Builds the User-Agent string once per process from the OS release, an app identifier, the app's
 * version name and a fixed SDK version, then returns the cached value. The app identifier comes
 * from ThorManager. A configured alias wins and is also recorded in the alias table. Otherwise the
 * table maps the package name to a short name, falling back to the package name itself.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;

import java.util.HashMap;

final class ThorUserAgent {

    private static final String SDK_VERSION = "1.4.3";
    /**
     * Placeholders in order: OS release, app id, app version, SDK version; e.g. Android/13
     * WDAPP(Foo/2.1) Thor/1.4.3.
     */
    private static final String UA_FORMAT = "Android/%s WDAPP(%s/%s) Thor/%s";
    /**
     * Holds the first built value, which is then returned on every later call, so alias or version
     * changes made afterwards do not show.
     */
    private static String userAgent;
    private static final Object lock = new Object();
    private static HashMap<String, String> DEFAULT_USER_AGETNT_APPID = new HashMap<>();

    static {
        DEFAULT_USER_AGETNT_APPID.put("com.chunfen.brand5", "BanJia");
        DEFAULT_USER_AGETNT_APPID.put("com.fenvolin.haidai", "HaiDai");
        DEFAULT_USER_AGETNT_APPID.put("com.fenvolin.qualator.buyer", "WDBuyer");
        DEFAULT_USER_AGETNT_APPID.put("com.geili.fenvolin", "KD");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.container", "PPS");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.campus", "WDCampus");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.sword", "VDSword");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.tuwen", "VDTuwen");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.jobber", "WDJobber");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.pos", "WDPos");
        DEFAULT_USER_AGETNT_APPID.put("com.jalnelix.minishop", "WDMiniShop");
        DEFAULT_USER_AGETNT_APPID.put("com.fenvolin.jalbelor", "WD");
        DEFAULT_USER_AGETNT_APPID.put("com.fangxin.assessment", "fangxin");

    }

    public static String from(Context context) {
        // Fast path without locking; inside the lock the null check is repeated so that only one
        // thread builds the string.
        if (null != userAgent) {
            return userAgent;
        }

        synchronized (lock) {
            if (null == userAgent) {
                userAgent = String.format(UA_FORMAT, Build.VERSION.RELEASE, getAppId(context), getAppVersion(context), SDK_VERSION);
            }
        }
        return userAgent;
    }

    private static String getAppId(Context context) {
        String appId = "";
        String pkgName = ThorManager.getInstance().getAppId();
        String appAliasName = ThorManager.getInstance().getAppAplias();
        if (!TextUtils.isEmpty(appAliasName)) {
            // The alias is written into the shared table under the package name.
            DEFAULT_USER_AGETNT_APPID.put(pkgName, appAliasName);
            appId = appAliasName;
            return appId;
        }
        appId = DEFAULT_USER_AGETNT_APPID.get(pkgName);
        if(TextUtils.isEmpty(appId)){
            appId = pkgName;
        }
        return appId;
    }

    private static String getAppVersion(Context context) {
        // A null context gives a null version, which String.format renders as the text null.
        if (context == null) {
            return null;
        }

        String pkgName = context.getPackageName();
        String version;
        PackageManager pm = context.getPackageManager();
        try {
            // Any failure in the package lookup, such as a missing package, falls back to unknown.
            version = PrivacyProxyCall.Proxy.getPackageInfo(pm, pkgName, 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            version = "unknown";
        }

        return version;

    }
}
