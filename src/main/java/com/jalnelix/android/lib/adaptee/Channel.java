package com.jalnelix.android.lib.adaptee;

import android.content.Context;

/**
 * Where the app was distributed from, and its build number.
 */
public interface Channel {
    String channel(Context context);

    String build(Context context);
}
