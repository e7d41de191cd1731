/*
 * Returns the fixed version string 1.0 regardless of the given context.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

final class ThorVersion {

    private static final String VERSION_VALUE = "1.0";

    public static String from(Context context) {
        return VERSION_VALUE;
    }
}
