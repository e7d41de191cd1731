/*
 * Pools reusable holders for a codec buffer index, its ByteBuffer and a MediaCodec.BufferInfo in a
 * static queue shared across threads. obtain() takes one from the pool or creates one, and
 * recycle() clears it and returns it to the pool. Between those two calls, every accessor throws
 * through checkRecycle.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 编解码缓冲区
 */
public class CodecBuffer {

    //==========================缓存=============================
    private static final Queue<CodecBuffer> CODEC_BUFFER_QUEUE = new ConcurrentLinkedQueue<>();
    //===========================================================

    private ByteBuffer buffer;
    private int bufferId;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean recycle = false;

    private CodecBuffer() {
        // INFO_TRY_AGAIN_LATER marks that no buffer index is set yet; recycle() restores the same
        // value.
        bufferId = MediaCodec.INFO_TRY_AGAIN_LATER;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public boolean isRecycle() {
        return recycle;
    }

    /**
     * 回收
     */
    public void recycle() {
        // Repeated recycle() calls return here, so an instance is cleared and queued only once.
        if (recycle) {
            return;
        }

        recycle = true;
        buffer = null;
        bufferId = MediaCodec.INFO_TRY_AGAIN_LATER;
        bufferInfo.presentationTimeUs = 0;
        bufferInfo.size = 0;
        bufferInfo.flags = 0;
        bufferInfo.offset = 0;
        // The contains scan is linear in pool size and keeps one instance from sitting in the
        // queue twice.
        if (!CODEC_BUFFER_QUEUE.contains(this)) {
            CODEC_BUFFER_QUEUE.offer(this);
        }
    }

    public ByteBuffer getBuffer() {
        checkRecycle();
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        checkRecycle();
        this.buffer = buffer;
    }

    public int getBufferId() {
        checkRecycle();
        return bufferId;
    }

    public void setBufferId(int bufferId) {
        checkRecycle();
        this.bufferId = bufferId;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        checkRecycle();
        return bufferInfo;
    }

    void checkRecycle() {
        if (isRecycle()) {
            throw new IllegalStateException("can do this, it is recycled");
        }
    }

    /**
     * 获取CodecBuffer
     * @return 从缓存中获取， 池为空则重新创建
     */
    public static CodecBuffer obtain() {
        CodecBuffer buffer = CODEC_BUFFER_QUEUE.poll();
        if (buffer == null) {
            buffer = new CodecBuffer();
        }
        // Pooled instances still carry recycle = true, so it is cleared before they are handed
        // out.
        buffer.recycle = false;
        return buffer;
    }
}
