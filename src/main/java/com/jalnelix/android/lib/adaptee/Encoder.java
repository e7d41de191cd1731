package com.jalnelix.android.lib.adaptee;

/**
 * Bytes to text, for a form field.
 */
public interface Encoder {
    String encode(byte[] bytes);
}
