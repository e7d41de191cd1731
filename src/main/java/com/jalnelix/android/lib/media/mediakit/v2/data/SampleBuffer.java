/*
 * Holds one chunk of codec data: flags, offset, size and presentation time, in the style of
 * MediaCodec.BufferInfo, plus the ByteBuffer set from outside. clear resets the metadata and the
 * buffer's position and limit but keeps the buffer.
 */
package com.jalnelix.android.lib.media.mediakit.v2.data;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <p>
 * 编解码前后音视频数据 Holder
 */
public class SampleBuffer {
    private int flags;
    private int offset;
    private int size;
    private long presentationTimeUs;
    private ByteBuffer byteBuffer;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs;
    }

    public void setPresentationTimeUs(long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }

    public ByteBuffer getBuffer() {
        byteBuffer.capacity();
        return byteBuffer;
    }

    public int getCapacity() {
        if (byteBuffer != null) {
            return byteBuffer.capacity();
        } else {
            return 0;
        }
    }

    public boolean isEndOfStream() {
        // True whenever the end-of-stream bit is set, whatever other flags are present.
        return (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public SampleBuffer clear() {
        flags = 0;
        offset = 0;
        size = 0;
        presentationTimeUs = 0;
        if (byteBuffer != null) {
            ((Buffer) byteBuffer).clear();
        }
        return this;
    }

    public void setBuffer(ByteBuffer buffer) {
        byteBuffer = buffer;
    }

    public boolean isNotEmpty() {
        // A zero-size end-of-stream buffer counts as empty, and so does a negative timestamp.
        return size > 0 && presentationTimeUs >= 0 && byteBuffer != null;
    }

    public boolean isEmpty() {
        return !isNotEmpty();
    }
}
