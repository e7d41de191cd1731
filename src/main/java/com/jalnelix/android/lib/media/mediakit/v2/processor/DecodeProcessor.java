/*
 * Contract for turning a DataSource into frames: set the source, prepare, check isValidTrack, then
 * fill caller-supplied frames with nextFrame, seeking or releasing as needed.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;

public interface DecodeProcessor<T extends SampleFrame> {
    void setDataSource(DataSource dataSource);
    void prepare();
    boolean isValidTrack();
    void nextFrame(T frame);
    void seekTo(long timeUs);
    void release();
    MediaFormat getMediaFormat();
    long getDuration();
}
