/*
 * Compresses bytes, for example a request field before encryption.
 */
package com.jalnelix.android.lib.adaptee;

import java.io.IOException;

public interface Zip {
    byte[] zip(byte[] bytes) throws IOException;
}
