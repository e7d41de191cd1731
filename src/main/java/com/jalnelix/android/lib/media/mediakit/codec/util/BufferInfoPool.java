/*
 * Recycles MediaCodec.BufferInfo objects through a lock-free queue, so threads can take and return
 * them without allocating each time. Returned infos are zeroed first, so an acquired info reads
 * like a new one whether it was pooled or freshly made.
 */
package com.jalnelix.android.lib.media.mediakit.codec.util;

import android.media.MediaCodec.BufferInfo;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferInfoPool {
    private Queue<BufferInfo> bufferInfoPool = new ConcurrentLinkedQueue<>();

    public BufferInfo acquire() {
        BufferInfo acquireBuffInfo = bufferInfoPool.poll();
        if (acquireBuffInfo == null) {
            acquireBuffInfo = new BufferInfo();
        }
        return acquireBuffInfo;
    }

    public void release(BufferInfo bufferInfo) {
        if (bufferInfo == null) {
            return;
        }
        // Zeroing here keeps a stale size or stale flags from an earlier sample out of the next
        // acquire.
        bufferInfo.offset = 0;
        bufferInfo.presentationTimeUs = 0L;
        bufferInfo.size = 0;
        bufferInfo.flags = 0;
        bufferInfoPool.offer(bufferInfo);
    }

    public void release() {
        bufferInfoPool.clear();
    }

    public void copyTo(BufferInfo src, BufferInfo dst) {
        if (src == null || dst == null)
            return;
        dst.flags = src.flags;
        dst.size = src.size;
        dst.presentationTimeUs = src.presentationTimeUs;
        dst.offset = src.offset;
    }
}
