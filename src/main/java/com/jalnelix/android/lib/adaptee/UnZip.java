/*
 * Turns compressed bytes back into the original bytes.
 */
package com.jalnelix.android.lib.adaptee;

import java.io.IOException;

public interface UnZip {
    byte[] unZip(byte[] bytes) throws IOException;
}
