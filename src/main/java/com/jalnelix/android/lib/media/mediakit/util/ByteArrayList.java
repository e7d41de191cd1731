package com.jalnelix.android.lib.media.mediakit.util;

import java.util.Arrays;

/**
 * A growable byte queue: bytes are appended at the end and taken from the front.
 */
public class ByteArrayList {
    private byte[] data;
    private int size;

    public ByteArrayList() {
        data = new byte[1024];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public void add(byte[] values) {
        if (size + values.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
        }
        System.arraycopy(values, 0, data, size, values.length);
        size += values.length;
    }

    /**
     * Copies len bytes of the list, starting at offset, to the start of dest.
     */
    public void toNativeArray(byte[] dest, int offset, int len) {
        if (offset < 0 || len < 0 || offset + len > size) {
            throw new IndexOutOfBoundsException("offset " + offset + " len " + len + " size " + size);
        }
        System.arraycopy(data, offset, dest, 0, len);
    }

    /**
     * Removes length bytes starting at offset and closes the gap.
     */
    public void remove(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("offset " + offset + " length " + length + " size " + size);
        }
        System.arraycopy(data, offset + length, data, offset, size - offset - length);
        size -= length;
    }
}
