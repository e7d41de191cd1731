package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

final class ThorOrigin {

    private static final String ORIGIN = "https://android.shop.example";

    /**
     * The "origin" header: the same site as the https referrer.
     */
    public static String from(Context context) {
        return ORIGIN;
    }
}
