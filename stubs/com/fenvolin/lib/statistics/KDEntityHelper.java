/*
 * Small replacement for the maker's statistics identity (com.fenvolin.lib.statistics, not served):
 * the device id is made once and kept in the app's preferences; no user is signed in to it.
 */
package com.fenvolin.lib.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class KDEntityHelper {

    private KDEntityHelper() {
    }

    public static KDEntity getKDEntity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("kd_entity", Context.MODE_PRIVATE);
        String cuid = preferences.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString();
            preferences.edit().putString("cuid", cuid).apply();
        }
        KDEntity entity = new KDEntity();
        entity.cuid = cuid;
        entity.suid = "";
        return entity;
    }
}
