package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.io.IOException;

public interface Encryptor {
    /**
     * @param pair the plain bytes and the key
     */
    byte[] encrypt(Pair<byte[], String> pair) throws IOException;
}
