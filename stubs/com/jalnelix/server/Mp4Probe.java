/*
 * Part of the stand-in for the maker's server: its review reads an uploaded file as an MP4/QuickTime
 * file (ISO base media boxes). A file passes when its top-level boxes fill it exactly, one of them
 * is "ftyp" and one is "moov" holding an "mvhd" (the movie header, which gives the duration) and at
 * least one "trak"; anything else is a file it cannot read as a video.
 */
package com.jalnelix.server;

import java.nio.ByteBuffer;

final class Mp4Probe {

    private Mp4Probe() {
    }

    /** The duration in seconds (rounded up), or -1 when the bytes are not a readable video. */
    static long durationSeconds(byte[] bytes) {
        ByteBuffer file = ByteBuffer.wrap(bytes);
        boolean ftyp = false;
        long duration = -1;
        int offset = 0;
        while (offset < bytes.length) {
            long size = boxSize(file, offset, bytes.length);
            if (size < 0) {
                return -1;
            }
            String type = type(file, offset + 4);
            int header = file.getInt(offset) == 1 ? 16 : 8;
            if ("ftyp".equals(type)) {
                ftyp = true;
            } else if ("moov".equals(type)) {
                duration = movie(file, offset + header, (int) (offset + size));
            }
            offset += (int) size;
        }
        return ftyp ? duration : -1;
    }

    /** The box at offset, checked to lie within end; -1 when it does not. */
    private static long boxSize(ByteBuffer file, int offset, int end) {
        if (end - offset < 8) {
            return -1;
        }
        long size = file.getInt(offset) & 0xffffffffL;
        if (size == 1) {
            if (end - offset < 16) {
                return -1;
            }
            size = file.getLong(offset + 8);
        } else if (size == 0) {
            size = end - offset;
        }
        return size < 8 || size > end - offset ? -1 : size;
    }

    private static String type(ByteBuffer file, int offset) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) (file.get(offset + i) & 0xff);
        }
        return new String(chars);
    }

    private static long movie(ByteBuffer file, int offset, int end) {
        long duration = -1;
        boolean track = false;
        while (offset < end) {
            long size = boxSize(file, offset, end);
            if (size < 0) {
                return -1;
            }
            String type = type(file, offset + 4);
            if ("mvhd".equals(type)) {
                duration = movieHeader(file, offset + 8, (int) (offset + size));
            } else if ("trak".equals(type)) {
                track = true;
            }
            offset += (int) size;
        }
        return track ? duration : -1;
    }

    private static long movieHeader(ByteBuffer file, int offset, int end) {
        int version = file.get(offset) & 0xff;
        // version 0: 4-byte times; version 1: 8-byte times and duration
        int needed = version == 1 ? 4 + 8 + 8 + 4 + 8 : 4 + 4 + 4 + 4 + 4;
        if (end - offset < needed) {
            return -1;
        }
        long timescale;
        long duration;
        if (version == 1) {
            timescale = file.getInt(offset + 20) & 0xffffffffL;
            duration = file.getLong(offset + 24);
        } else {
            timescale = file.getInt(offset + 12) & 0xffffffffL;
            duration = file.getInt(offset + 16) & 0xffffffffL;
        }
        if (timescale == 0 || duration < 0) {
            return -1;
        }
        return (duration + timescale - 1) / timescale;
    }
}
