package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.io.IOException;

public interface Decryptor {
    /**
     * @param pair the encrypted bytes and the key
     */
    byte[] decrypt(Pair<byte[], String> pair) throws IOException;
}
