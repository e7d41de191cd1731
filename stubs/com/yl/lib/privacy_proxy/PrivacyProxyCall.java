/*
 * Replacement for the privacy-proxy library (com.yl.lib.privacy_proxy, not served by any
 * registry). The library routes privacy-sensitive platform calls through one place; here each
 * member hands the call straight on to the platform API it wraps.
 */
package com.yl.lib.privacy_proxy;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

public class PrivacyProxyCall {

    public static class Proxy {

        public static ClipData getPrimaryClip(ClipboardManager manager) {
            return manager.getPrimaryClip();
        }

        @SuppressWarnings("deprecation")
        public static List<ActivityManager.RunningTaskInfo> getRunningTasks(ActivityManager manager, int maxNum) {
            return manager.getRunningTasks(maxNum);
        }

        public static String getSSID(WifiInfo info) {
            return info.getSSID();
        }

        public static String getBSSID(WifiInfo info) {
            return info.getBSSID();
        }

        public static String getMacAddress(WifiInfo info) {
            return info.getMacAddress();
        }

        public static byte[] getHardwareAddress(NetworkInterface networkInterface) throws SocketException {
            return networkInterface.getHardwareAddress();
        }

        @SuppressWarnings("deprecation")
        public static File getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory();
        }

        public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            return manager.getPackageInfo(packageName, flags);
        }

        /**
         * Reads a secure setting, such as {@link Settings.Secure#ANDROID_ID}.
         */
        public static String getString(ContentResolver resolver, String name) {
            return Settings.Secure.getString(resolver, name);
        }
    }
}
