package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.io.IOException;

public interface Checksum {
    /**
     * @param pair the bytes, and a key that an implementation may use
     */
    String checksum(Pair<byte[], String> pair) throws IOException;
}
