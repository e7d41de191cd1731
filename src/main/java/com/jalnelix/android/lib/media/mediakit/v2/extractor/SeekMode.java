package com.jalnelix.android.lib.media.mediakit.v2.extractor;

import android.media.MediaExtractor;

/**
 * How an extractor seek picks its sync sample; getMode() is the MediaExtractor constant.
 */
public enum SeekMode {
    SEEK_TO_PREVIOUS_SYNC(MediaExtractor.SEEK_TO_PREVIOUS_SYNC),
    SEEK_TO_CLOSEST_SYNC(MediaExtractor.SEEK_TO_CLOSEST_SYNC);

    private final int mode;

    SeekMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
