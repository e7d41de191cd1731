package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

final class ThorXOrigin {

    /**
     * The value the monitor assumes when a request carries no "x-origin" header.
     */
    private static final String X_ORIGIN = "thor";

    public static String from(Context context) {
        return X_ORIGIN;
    }
}
