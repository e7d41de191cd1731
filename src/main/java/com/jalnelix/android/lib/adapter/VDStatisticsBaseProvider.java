/*
 * Reads the CUID and SUID from the KDEntity that KDEntityHelper returns for a context. Both
 * methods return an empty string, never null, when the entity or its field is null or when any
 * Throwable is thrown.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;

import com.fenvolin.lib.statistics.KDEntity;
import com.fenvolin.lib.statistics.KDEntityHelper;
import com.jalnelix.android.lib.adaptee.StatisticsProvider;

public class VDStatisticsBaseProvider implements StatisticsProvider {

    @Override
    public String getCUID(Context context) {
        // Catching Throwable also covers errors such as a missing statistics class.
        try {
            KDEntity kdEntity = KDEntityHelper.getKDEntity(context);
            if (kdEntity == null) {
                return "";
            }
            return (kdEntity.cuid == null) ? "" : kdEntity.cuid;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getSUID(Context context) {
        try {
            KDEntity kdEntity = KDEntityHelper.getKDEntity(context);
            if (kdEntity == null) {
                return "";
            }
            return (kdEntity.suid == null) ? "" : kdEntity.suid;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
