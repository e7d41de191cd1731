/*
 * Replacement for the privacy-proxy library's telephony part (com.yl.lib.privacy_proxy, not
 * served by any registry): each member hands the call straight on to TelephonyManager.
 */
package com.yl.lib.privacy_proxy;

import android.annotation.SuppressLint;
import android.telephony.TelephonyManager;

public class PrivacyTelephonyProxy {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static class TelephonyProxy {

        @SuppressWarnings("deprecation")
        public static String getDeviceId(TelephonyManager manager) {
            return manager.getDeviceId();
        }

        public static String getSimSerialNumber(TelephonyManager manager) {
            return manager.getSimSerialNumber();
        }

        public static String getSubscriberId(TelephonyManager manager) {
            return manager.getSubscriberId();
        }
    }
}
