/*
 * Computes a CRC-32 of the first element of a pair and returns it as "crc32;" followed by the
 * unsigned decimal value, such as "crc32;0" for an empty array; the String half of the pair is
 * ignored.
 */
package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Checksum;

import java.io.IOException;
import java.util.zip.CRC32;

public final class VDCrc32Checksum implements Checksum {

    private static final String CRC32_VER = "crc32;";

    private static final ThreadLocal<CRC32> threadLocal = new ThreadLocal<>();

    private static String getCRC32(byte[] bytes) {
        return CRC32_VER + crc32(bytes);
    }

    private static long crc32(byte[] bytes) {
        // Each thread keeps its own CRC32 and resets it after reading, so calls never mix state
        // and the next call starts from zero.
        CRC32 crc32 = threadLocal.get();
        if (crc32 == null) {
            crc32 = new CRC32();
            threadLocal.set(crc32);
        }
        crc32.update(bytes);
        long value = crc32.getValue();
        crc32.reset();
        return value;
    }

    @Override
    public String checksum(Pair<byte[], String> pair) throws IOException {
        if (pair == null) {
            throw new IllegalArgumentException("pair == null");
        }
        if (pair.first == null) {
            throw new IllegalArgumentException("pair.first == null");
        }
        return getCRC32(pair.first);
    }
}
