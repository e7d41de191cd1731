/*
 * Holds encoded output data in pooled frames. obtain takes a recycled frame from a shared
 * concurrent queue, or creates one, and attaches a direct buffer of the requested capacity from
 * BufferPool. putBuffer then copies an encoder buffer's valid bytes and metadata into that frame.
 * onRecycle returns the buffer to BufferPool, clears the metadata and frame type, and queues the
 * frame for the next obtain. putBuffer must only be called between obtain and recycle, because
 * mBuffer is null after recycling.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 编码器编码后输出的数据帧, 用于编码后的数据传递
 */
public class OutputFrame extends Frame{
    private static final Queue<OutputFrame> OUTPUT_FRAME_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Counts frames ever created and is never decremented; it is only used to log once more than
     * 50 exist.
     */
    private static AtomicInteger FRAME_COUNT = new AtomicInteger();

    public static final int FRAME_TYPE_VIDEO = 1;
    public static final int FRAME_TYPE_AUDIO = 2;

    private MediaCodec.BufferInfo mBufferInfo;

    private ByteBuffer mBuffer;

    private int frameType;

    private OutputFrame() {
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * The source's position and limit are set to the valid window [offset, offset+size), and
     * mark/reset puts the source back at offset after put has consumed it. The copy lands at this
     * frame's own offset, which is 0 after obtain, and position/limit are then set so readers see
     * exactly the copied bytes. For example, source offset 16 and size 100 copies bytes 16..116
     * into destination bytes 0..100. The destination capacity must cover size, which holds when
     * obtain was given that size.
     */
    public void putBuffer(ByteBuffer newByteBuffer, MediaCodec.BufferInfo newBufferInfo) {
        newByteBuffer.position(newBufferInfo.offset);
        newByteBuffer.limit(newBufferInfo.size + newBufferInfo.offset);
        newByteBuffer.mark();

        mBuffer.position(mBufferInfo.offset);
        mBuffer.limit(newBufferInfo.size + mBufferInfo.offset);
        mBuffer.put(newByteBuffer);
        mBuffer.position(mBufferInfo.offset);
        mBuffer.limit(newBufferInfo.size + mBufferInfo.offset);
        newByteBuffer.reset();

        // offset is not copied; it stays at the destination offset the data was written to.
        mBufferInfo.presentationTimeUs = newBufferInfo.presentationTimeUs;
        mBufferInfo.size = newBufferInfo.size;
        mBufferInfo.flags = newBufferInfo.flags;
        setTimeUs(newBufferInfo.presentationTimeUs);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return mBufferInfo;
    }

    public ByteBuffer getByteBuffer() {
        return mBuffer;
    }

    public static OutputFrame obtain(int capacity) {
        OutputFrame frame = OUTPUT_FRAME_QUEUE.poll();
        if(frame == null) {
            frame = new OutputFrame();
            FRAME_COUNT.incrementAndGet();
            if(FRAME_COUNT.get() > 50) {
                LogUtils.debug("OUTPUT_FRAME_CACHE_COUNT:" + FRAME_COUNT.get());
            }
        }
        frame.setRecycle(false);

        frame.mBuffer = BufferPool.obtainDirect(capacity);
        // size starts at the capacity and is replaced by the real size in putBuffer.
        frame.mBufferInfo.size = capacity;
        return frame;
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
        BufferPool.recycle(mBuffer);
        mBuffer = null;
        mBufferInfo.presentationTimeUs = 0;
        mBufferInfo.size = 0;
        mBufferInfo.flags = 0;
        mBufferInfo.offset = 0;
        frameType = 0;
        // The frame is queued only after every field is cleared, so obtain never hands out stale
        // metadata.
        OUTPUT_FRAME_QUEUE.offer(this);
    }
}
