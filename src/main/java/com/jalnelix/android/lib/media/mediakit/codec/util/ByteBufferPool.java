/*
 * Keeps returned ByteBuffers in per-capacity queues, with one map for direct buffers and one for
 * heap buffers, and hands them back out on request. A pooled buffer is reused only for a request
 * with the same capacity and the same direct flag; otherwise a new one is allocated. The
 * no-argument release drops every pooled buffer.
 */
package com.jalnelix.android.lib.media.mediakit.codec.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteBufferPool {
    private Map<Integer, Queue<ByteBuffer>> memoryMap = new ConcurrentHashMap<>();
    private Map<Integer, Queue<ByteBuffer>> directMap = new ConcurrentHashMap<>();

    public ByteBuffer acquire(int capacity, boolean direct) {
        Map<Integer, Queue<ByteBuffer>> map;
        if (direct) {
            map = directMap;
        } else {
            map = memoryMap;
        }

        ByteBuffer byteBuffer = null;
        Queue<ByteBuffer> queue = map.get(capacity);
        if (queue != null) {
            byteBuffer = queue.poll();
        }
        if (byteBuffer == null) {
            byteBuffer = direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        }

        ((Buffer) byteBuffer).clear();
        return byteBuffer;
    }

    public void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        Map<Integer, Queue<ByteBuffer>> map;
        if (buffer.isDirect()) {
            map = directMap;
        } else {
            map = memoryMap;
        }
        Queue<ByteBuffer> queue = map.get(buffer.capacity());
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<>();
            map.put(buffer.capacity(), queue);
        }
        queue.offer(buffer);
    }

    public void release() {
        memoryMap.clear();
        directMap.clear();
    }
}
