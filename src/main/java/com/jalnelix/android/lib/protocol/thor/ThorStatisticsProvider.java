/*
 * Reads device identifiers through the StatisticsProvider held by ThorManager's AdapteeManager.
 * Each lookup returns an empty string when the manager or the provider is absent, instead of
 * failing.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

import com.jalnelix.android.lib.adaptee.AdapteeManager;
import com.jalnelix.android.lib.adaptee.StatisticsProvider;

class ThorStatisticsProvider {

    /**
     * The context goes unchanged to the provider, and whatever the provider returns is passed back
     * as-is.
     */
    static String getCUID(Context context) {
        String cuid = "";
        AdapteeManager manager = ThorManager.getInstance().getAdapteeManager();
        if (manager != null) {
            StatisticsProvider provider = manager.getStatisticsProvider();
            if (provider != null) {
                cuid = provider.getCUID(context);
            }
        }
        return cuid;
    }

    /**
     * Same fallback chain as getCUID, applied to the SUID.
     */
    static String getSUID(Context context) {
        String suid = "";
        AdapteeManager manager = ThorManager.getInstance().getAdapteeManager();
        if (manager != null) {
            StatisticsProvider provider = manager.getStatisticsProvider();
            if (provider != null) {
                suid = provider.getSUID(context);
            }
        }
        return suid;
    }

}
