/*
 * Decodes Base64 text with Android's Base64 in NO_WRAP mode; null input returns null.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Base64;

import com.jalnelix.android.lib.adaptee.Decoder;

public final class VDBase64Decoder implements Decoder {
    @Override
    public byte[] decode(String value) {
        if (value == null) {
            return null;
        }
        return Base64.decode(value, Base64.NO_WRAP);
    }
}
