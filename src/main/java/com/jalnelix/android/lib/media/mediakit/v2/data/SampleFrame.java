/*
 * Presentation-timestamp accessors shared by audio and video frames.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

public interface SampleFrame {
    long getPresentationTime();

    void setPresentationTime(long pts);
}
