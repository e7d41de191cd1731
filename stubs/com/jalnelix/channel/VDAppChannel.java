/*
 * Small replacement for the maker's channel library (com.jalnelix.channel, not served): reads the
 * channel and build number that the app's manifest declares as meta-data (KD_CHANNEL,
 * KD_BUILD_NUM), and gives null when there is none.
 */
package com.jalnelix.channel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class VDAppChannel {

    private VDAppChannel() {
    }

    public static String getChannel(Context context) {
        return metaData(context, "KD_CHANNEL");
    }

    public static String getBuildNum(Context context) {
        return metaData(context, "KD_BUILD_NUM");
    }

    private static String metaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
