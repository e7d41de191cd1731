/*
 * Compresses a byte array into gzip format entirely in memory.
 */
package com.jalnelix.android.lib.adapter;

import com.jalnelix.android.lib.adaptee.Zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * gzip of a request field, before it is encrypted.
 */
public final class VDGzip implements Zip {
    @Override
    public byte[] zip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block must close the gzip stream before toByteArray runs, because closing writes
        // the gzip trailer; reading out inside the block would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }
}
