/*
 * Copies codec samples into pooled direct buffers, each kept with its own copy of the BufferInfo,
 * so the data outlives the codec buffer it came from. Wrappers, infos and byte buffers each come
 * from their own pool and return together on release.
 */
package com.jalnelix.android.lib.media.mediakit.codec.util;

import android.media.MediaCodec.BufferInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SampleBufferPool {
    private Queue<SampleBuffer> sampleBufferPool = new ConcurrentLinkedQueue<>();
    private BufferInfoPool bufferInfoPool = new BufferInfoPool();
    private ByteBufferPool byteBufferPool = new ByteBufferPool();

    public SampleBuffer acquire(ByteBuffer buffer, BufferInfo bufferInfo) {
        SampleBuffer sampleBuffer = sampleBufferPool.poll();
        if (sampleBuffer == null) {
            sampleBuffer = new SampleBuffer();
        }
        BufferInfo sampleBufferInfo = bufferInfoPool.acquire();
        bufferInfoPool.copyTo(bufferInfo, sampleBufferInfo);

        // The capacity is offset plus size so the bytes land at the same offset: with offset 4 and
        // size 100, a 104-byte buffer is used and positions 4 to 103 are filled. A null bufferInfo
        // leaves the copied info zeroed and gives a zero-capacity buffer.
        ByteBuffer sampleByteBuffer = byteBufferPool.acquire(sampleBufferInfo.size + sampleBufferInfo.offset, true);
        ((Buffer) buffer).position(sampleBufferInfo.offset);
        ((Buffer) buffer).limit(sampleBufferInfo.offset + sampleBufferInfo.size);
        ((Buffer) sampleByteBuffer).position(sampleBufferInfo.offset);
        sampleByteBuffer.put(buffer);
        ((Buffer) sampleByteBuffer).position(sampleBufferInfo.offset);
        ((Buffer) buffer).position(sampleBufferInfo.offset);

        sampleBuffer.buffer = sampleByteBuffer;
        sampleBuffer.bufferInfo = sampleBufferInfo;
        return sampleBuffer;
    }

    /**
     * The info and byte buffer go back to their pools, and the wrapper's fields are nulled before
     * it is offered, so an acquire on another thread fills it afterwards. A null argument is
     * ignored.
     */
    public void release(SampleBuffer sampleBuffer) {
        if (sampleBuffer == null) {
            return;
        }
        bufferInfoPool.release(sampleBuffer.bufferInfo);
        byteBufferPool.release(sampleBuffer.buffer);
        sampleBuffer.bufferInfo = null;
        sampleBuffer.buffer = null;
        sampleBufferPool.offer(sampleBuffer);
    }

    public void release() {
        sampleBufferPool.clear();
    }
}
