/*
 * Chooses the fixed referrer for a request: the HTTPS form when isHttps is true, otherwise the
 * HTTP form.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

final class ThorReferrer {
    private static final String REFERRER_HTTP = "http://android.shop.example";
    private static final String REFERRER_HTTPS = "https://android.shop.example";

    public static String from(Context context, boolean isHttps) {
        String referrer;

        if (isHttps) {
            referrer = REFERRER_HTTPS;
        } else {
            referrer = REFERRER_HTTP;
        }

        return referrer;
    }
}
