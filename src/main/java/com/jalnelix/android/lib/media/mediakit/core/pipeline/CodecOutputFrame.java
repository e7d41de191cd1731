/*
 * Pooled holder for one encoded output buffer. obtain takes a frame from a shared queue, or makes
 * a new one, and attaches a direct buffer of the requested size. copyFrom copies a codec buffer's
 * data window and timing into it. recycle returns the buffer to BufferPool and the frame to the
 * queue.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.media.MediaCodec;

import com.jalnelix.android.lib.media.mediakit.core.frame.BufferPool;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 输出帧
 */
public class CodecOutputFrame extends RecyclableFrame {
    /**
     * Shared pool of frames. onRecycle puts a recycled frame here, and obtain takes from it first.
     */
    private static final Queue<CodecOutputFrame> POOL = new ConcurrentLinkedQueue<>();

    private ByteBuffer buffer;
    private MediaCodec.BufferInfo bufferInfo;
    private int frameType;

    private CodecOutputFrame() {
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Needs a frame from obtain whose buffer holds at least bufferInfo.size bytes. For a source
     * with offset 16 and size 100, source bytes 16 to 115 land in bytes 0 to 99 here, and this
     * frame's window ends at position 0, limit 100.
     */
    public void copyFrom(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.limit(bufferInfo.size + bufferInfo.offset);
        // The mark lets reset move the source position back to its offset after put has consumed
        // it. The source limit stays at offset plus size.
        byteBuffer.mark();

        // The destination window starts at this frame's offset, which is zero after obtain or
        // onRecycle, and spans the source size.
        buffer.position(this.bufferInfo.offset);
        buffer.limit(bufferInfo.size + this.bufferInfo.offset);
        buffer.put(byteBuffer);

        buffer.position(this.bufferInfo.offset);
        buffer.limit(this.bufferInfo.size + this.bufferInfo.offset);

        byteBuffer.reset();

        this.bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs;
        this.bufferInfo.size = bufferInfo.size;
        this.bufferInfo.flags = bufferInfo.flags;
        setTimeUs(bufferInfo.presentationTimeUs);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    /**
     * Counts only newly made frames, not pool reuses. Each creation past 50 logs the running
     * total.
     */
    private static AtomicInteger createdCount = new AtomicInteger();

    public static CodecOutputFrame obtain(int bufferSize) {
        CodecOutputFrame output = POOL.poll();
        if (output == null) {
            output = new CodecOutputFrame();
            createdCount.incrementAndGet();
            if (createdCount.get() > 50) {
                LogUtils.debug("OUTPUT_FRAME_CACHE_COUNT:" + createdCount.get());
            }
        }
        output.setRecycled(false);
        // Each obtain takes a buffer from BufferPool, and onRecycle hands it back.
        output.buffer = BufferPool.obtainDirect(bufferSize);
        output.bufferInfo.size = bufferSize;
        return output;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    @Override
    void onRecycle() {
        super.onRecycle();
        BufferPool.recycle(buffer);
        buffer = null;
        bufferInfo.presentationTimeUs = 0;
        bufferInfo.size = 0;
        bufferInfo.flags = 0;
        // Resetting offset to zero makes the next copyFrom write from the start of the buffer.
        bufferInfo.offset = 0;
        frameType = 0;
        POOL.offer(this);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }
}
