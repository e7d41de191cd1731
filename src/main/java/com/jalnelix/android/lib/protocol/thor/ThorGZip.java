/*
 * Returns the fixed "GLZip" marker when gzip is requested and null otherwise; the context takes no
 * part.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

final class ThorGZip {

    private static final String GLZip = "GLZip";

    public static String from(Context context, boolean gzip) {
        if (gzip) {
            return GLZip;
        }
        return null;
    }
}
