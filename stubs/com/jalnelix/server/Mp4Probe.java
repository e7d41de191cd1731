/*
 * Part of the stand-in for the maker's server: its review reads an uploaded file as an MP4/QuickTime
 * file (ISO base media boxes). A file passes when its top-level boxes fill it exactly, one of them
 * is "ftyp" and one is "moov" holding an "mvhd" (the movie header, which gives the duration) and at
 * least one "trak"; anything else is a file it cannot read as a video. The start command's device
 * reads the same header for its media part: the duration in milliseconds and, from the tracks'
 * headers ("tkhd"), the picture size.
 */
package com.jalnelix.server;

import java.nio.ByteBuffer;

public final class Mp4Probe {

    private Mp4Probe() {
    }

    /** The duration in seconds (rounded up), or -1 when the bytes are not a readable video. */
    static long durationSeconds(byte[] bytes) {
        long[] header = header(bytes);
        return header == null ? -1 : (header[0] + header[1] - 1) / header[1];
    }

    /**
     * The movie's duration in milliseconds and its picture's width and height (0 without a video
     * track), or null when the bytes are not a readable video.
     */
    public static long[] durationMsAndSize(byte[] bytes) {
        long[] header = header(bytes);
        return header == null ? null : new long[]{header[0] * 1000 / header[1], header[2], header[3]};
    }

    /** The movie's duration and timescale and the first picture size that a track gives, or null. */
    private static long[] header(byte[] bytes) {
        ByteBuffer file = ByteBuffer.wrap(bytes);
        boolean ftyp = false;
        long[] movie = null;
        int offset = 0;
        while (offset < bytes.length) {
            long size = boxSize(file, offset, bytes.length);
            if (size < 0) {
                return null;
            }
            String type = type(file, offset + 4);
            int header = file.getInt(offset) == 1 ? 16 : 8;
            if ("ftyp".equals(type)) {
                ftyp = true;
            } else if ("moov".equals(type)) {
                movie = movie(file, offset + header, (int) (offset + size));
            }
            offset += (int) size;
        }
        return ftyp ? movie : null;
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

    private static long[] movie(ByteBuffer file, int offset, int end) {
        long[] duration = null;
        boolean track = false;
        long width = 0;
        long height = 0;
        while (offset < end) {
            long size = boxSize(file, offset, end);
            if (size < 0) {
                return null;
            }
            String type = type(file, offset + 4);
            if ("mvhd".equals(type)) {
                duration = movieHeader(file, offset + 8, (int) (offset + size));
            } else if ("trak".equals(type)) {
                track = true;
                int header = offset + 8;
                // the track header comes first; its last 8 bytes are the width and height (16.16)
                if (width == 0 && boxSize(file, header, (int) (offset + size)) >= 8 + 8
                        && "tkhd".equals(type(file, header + 4))) {
                    int sizeAt = header + file.getInt(header) - 8;
                    width = (file.getInt(sizeAt) & 0xffffffffL) >> 16;
                    height = (file.getInt(sizeAt + 4) & 0xffffffffL) >> 16;
                }
            }
            offset += (int) size;
        }
        return track && duration != null ? new long[]{duration[0], duration[1], width, height} : null;
    }

    /** The duration and the timescale, or null. */
    private static long[] movieHeader(ByteBuffer file, int offset, int end) {
        int version = file.get(offset) & 0xff;
        // version 0: 4-byte times; version 1: 8-byte times and duration
        int needed = version == 1 ? 4 + 8 + 8 + 4 + 8 : 4 + 4 + 4 + 4 + 4;
        if (end - offset < needed) {
            return null;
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
            return null;
        }
        return new long[]{duration, timescale};
    }
}
