/*
 * Serves a player's reads from one local file opened read-only, with the file's length read once
 * at construction.
 */
package com.jalnelix.android.lib.vdplayer.data;

import android.media.MediaDataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Media data read straight from a local file, for players that take a MediaDataSource.
 */
public class FileMediaDataSource extends MediaDataSource {

    private final RandomAccessFile file;
    private final long size;

    public FileMediaDataSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.size = this.file.length();
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // At or past the end, -1 tells MediaDataSource the stream is over. A read that starts
        // inside the file but runs past its end returns a short count.
        if (position >= this.size) {
            return -1;
        }
        // seek and read share one file pointer, so synchronized keeps concurrent reads from
        // interleaving.
        file.seek(position);
        return file.read(buffer, offset, size);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public synchronized void close() throws IOException {
        file.close();
    }
}
