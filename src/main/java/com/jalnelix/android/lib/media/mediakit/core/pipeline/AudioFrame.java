/*
 * A PCM frame taken from a shared pool of frames that can be used from any thread. create reuses a
 * pooled frame when one is free, and recycling resets it and offers it back to the pool.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pooled frame of PCM: getSize() bytes from getOffset() in its buffer.
 */
public class AudioFrame extends RecyclableFrame {
    /**
     * A lock-free queue, so frames can be obtained and recycled on different threads.
     */
    private static final Queue<AudioFrame> POOL = new ConcurrentLinkedQueue<>();

    private ByteBuffer buffer;
    private int offset;
    private int size;

    private AudioFrame() {
    }

    /**
     * A frame of size bytes from offset 0, in a buffer of at least that capacity.
     */
    public static AudioFrame create(int size) {
        AudioFrame frame = POOL.poll();
        if (frame == null) {
            frame = new AudioFrame();
        }
        // Buffers only grow: a reused frame keeps its larger buffer. Capacity can therefore exceed
        // size, and readers must use getSize and getOffset, not the buffer's limit.
        if (frame.buffer == null || frame.buffer.capacity() < size) {
            frame.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        }
        // clear() resets the position and sets the limit to the full capacity, not to size.
        frame.buffer.clear();
        frame.offset = 0;
        frame.size = size;
        frame.setRecycled(false);
        return frame;
    }

    public synchronized ByteBuffer getBuffer() {
        return buffer;
    }

    public synchronized int getOffset() {
        return offset;
    }

    public synchronized int getSize() {
        return size;
    }

    public synchronized void setOffset(int offset) {
        this.offset = offset;
    }

    public synchronized void setSize(int size) {
        this.size = size;
    }

    @Override
    void onRecycle() {
        super.onRecycle();
        offset = 0;
        size = 0;
        // The buffer is kept on return to the pool so that a later create of equal or smaller size
        // needs no allocation.
        POOL.offer(this);
    }
}
