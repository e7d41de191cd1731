/*
 * Holds one reusable audio frame. It is a window into a ByteBuffer, set through setters, plus a
 * timestamp and a gain, and no setter checks its value.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

import java.nio.ByteBuffer;

/**
 * PCM frame: size bytes from offset in buffer, played at volume (1 = as decoded).
 */
public class WDAudioFrame implements AudioFrame {
    private ByteBuffer buffer;
    private int size;
    private int offset;
    /**
     * Defaults to 1, so a frame that never has a volume set plays unchanged.
     */
    private float volume = 1f;
    private long presentationTimeUs;

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setBuffer(ByteBuffer byteBuffer) {
        // Only the reference is stored, so the caller and the frame share one buffer, and later
        // writes through it change this frame's data.
        this.buffer = byteBuffer;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float vol) {
        this.volume = vol;
    }

    /**
     * Empties the frame; the buffer stays for reuse.
     */
    @Override
    public void clear() {
        // Volume is not reset here, so a gain set earlier carries over when the frame is reused.
        size = 0;
        offset = 0;
        presentationTimeUs = 0;
        if (buffer != null) {
            // ByteBuffer.clear resets position and limit only; the old bytes stay in place.
            buffer.clear();
        }
    }

    @Override
    public long getPresentationTime() {
        return presentationTimeUs;
    }

    @Override
    public void setPresentationTime(long pts) {
        this.presentationTimeUs = pts;
    }
}
