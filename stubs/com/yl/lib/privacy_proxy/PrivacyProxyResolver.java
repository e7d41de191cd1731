/*
 * Replacement for the privacy-proxy library's content-resolver part (com.yl.lib.privacy_proxy,
 * not served by any registry): each member hands the call straight on to the ContentResolver.
 */
package com.yl.lib.privacy_proxy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PrivacyProxyResolver {

    public static class Proxy {

        public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
            return resolver.insert(uri, values);
        }
    }
}
