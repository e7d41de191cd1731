package com.jalnelix.android.lib.media.mediakit.core.layer;

/**
 * What a frame renderer reads of the media it draws: its size, its length in ms, and whether it
 * can be read at all.
 */
public interface Layer {
    int getWidth();

    int getHeight();

    int getDuration();

    boolean isValid();
}
