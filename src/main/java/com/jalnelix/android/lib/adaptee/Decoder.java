package com.jalnelix.android.lib.adaptee;

/**
 * The reverse of Encoder.
 */
public interface Decoder {
    byte[] decode(String value);
}
