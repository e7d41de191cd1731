/*
 * Decompresses a whole gzip byte array in memory and returns the plain bytes.
 */
package com.jalnelix.android.lib.adapter;

import com.jalnelix.android.lib.adaptee.UnZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Reverses VDGzip, for a reply sent gzipped.
 */
public final class VDUnGzip implements UnZip {
    @Override
    public byte[] unZip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIPInputStream constructor reads the gzip header, so input that is not gzip fails
        // with an IOException before any data is copied.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4096-byte chunks until read returns -1 at the end of the compressed
            // stream.
            while ((length = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        return out.toByteArray();
    }
}
