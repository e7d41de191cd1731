/*
 * Contract for an audio frame: a ByteBuffer whose offset and size mark the data, plus a playback
 * volume and a reset.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

import java.nio.ByteBuffer;

public interface AudioFrame extends SampleFrame {

    void setSize(int size);

    int getSize();

    void setOffset(int offset);

    int getOffset();

    void setBuffer(ByteBuffer byteBuffer);

    ByteBuffer getBuffer();

    float getVolume();

    void setVolume(float vol);

    void clear();
}
