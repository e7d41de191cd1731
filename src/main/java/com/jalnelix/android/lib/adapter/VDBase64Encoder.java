/*
 * Encodes bytes as a single Base64 line with no line breaks, via NO_WRAP; null bytes give null.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Base64;

import com.jalnelix.android.lib.adaptee.Encoder;

public final class VDBase64Encoder implements Encoder {
    @Override
    public String encode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
