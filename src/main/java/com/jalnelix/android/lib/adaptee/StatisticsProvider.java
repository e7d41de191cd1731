/*
 * Declares the two per-Context user identifier lookups that a statistics implementation must
 * supply.
 */
package com.jalnelix.android.lib.adaptee;

import android.content.Context;

public interface StatisticsProvider {
    String getSUID(Context context);

    String getCUID(Context context);
}
