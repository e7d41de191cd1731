/*
 * Pooled holder for a direct ByteBuffer of audio bytes plus an offset, size and flags window.
 * obtain takes a frame from a static lock-free queue or creates one, then attaches a buffer from
 * BufferPool of the requested capacity. onRecycle hands that buffer back, zeroes the window and
 * returns the frame to the queue. The put and clear methods always leave the buffer's position at
 * offset and its limit at offset plus size, so readers such as the encoder can rely on that
 * window.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioFrame extends Frame {
    private static final int AUDIO_FRAME_CAPACITY = 10240;
    /**
     * Shared across threads by obtain and onRecycle; it holds only recycled frames and has no
     * upper bound.
     */
    private static final Queue<AudioFrame> AUDIO_FRAME_QUEUE = new ConcurrentLinkedQueue();
    /**
     * Counts frames ever created, not frames in use; a frame taken back from the queue does not
     * increment it.
     */
    private static AtomicInteger FRAME_COUNT = new AtomicInteger();
    private ByteBuffer buffer;
    private int flags;
    private int offset;
    private int size;

    private AudioFrame() {
    }

    public synchronized int getSize() {
        return this.size;
    }

    public synchronized int getFlags() {
        return this.flags;
    }

    public synchronized int getOffset() {
        return this.offset;
    }

    public synchronized ByteBuffer getBuffer() {
        return this.buffer;
    }

    public void setOffset(int offset) {
        checkRecycle();
        this.offset = offset;
    }

    public void setSize(int size) {
        checkRecycle();
        this.size = size;
    }

    public synchronized void clear() {
        checkRecycle();
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + this.size);
        // The window is narrowed first so BufferPool.clear receives only this frame's region, then
        // restored for later readers.
        BufferPool.clear(this.buffer);
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + this.size);
    }

    public synchronized void put(byte[] src, int offset, int size) {
        checkRecycle();
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + size);
        // Writes size bytes starting at this frame's offset; the frame's own size is not changed,
        // so callers set it separately, as the mixer does before writing.
        this.buffer.put(src, offset, size);
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + this.size);
    }

    public synchronized void put(ByteBuffer src, int offset, int size) {
        checkRecycle();
        ((Buffer) src).position(offset);
        ((Buffer) src).limit(size + offset);
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + size);
        this.buffer.put(src);
        ((Buffer) this.buffer).position(this.offset);
        ((Buffer) this.buffer).limit(this.offset + this.size);
    }

    public static AudioFrame obtain() {
        return obtain(AUDIO_FRAME_CAPACITY);
    }

    public static AudioFrame obtain(int capacity) {
        AudioFrame frame = AUDIO_FRAME_QUEUE.poll();
        if (frame == null) {
            frame = new AudioFrame();
            FRAME_COUNT.incrementAndGet();
            // Logs on each new allocation once more than 50 frames have been created in total.
            if (FRAME_COUNT.get() > 50) {
                LogUtils.debug("AUDIO_FRAME_CACHE_COUNT:" + FRAME_COUNT.get());
            }
        }
        // Marked live before setSize, which runs the checkRecycle guard like every mutator here;
        // offset is already 0 from construction or recycling.
        frame.setRecycle(false);
        frame.buffer = BufferPool.obtainDirect(capacity);
        frame.setSize(capacity);
        return frame;
    }

    public synchronized void setFlags(int flags) {
        checkRecycle();
        this.flags = flags;
    }

    protected void onRecycle() {
        super.onRecycle();
        BufferPool.recycle(this.buffer);
        this.buffer = null;
        this.offset = 0;
        this.size = 0;
        this.flags = 0;
        AUDIO_FRAME_QUEUE.offer(this);
    }
}
