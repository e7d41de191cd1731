/*
 * Callback taking a frame's width, height, format and timestamp and returning an int.
 */
package com.jalnelix.android.lib.media.mediakit;

public interface FrameProcessor {

    int process(int width, int height, int format, long timestamp);
}
