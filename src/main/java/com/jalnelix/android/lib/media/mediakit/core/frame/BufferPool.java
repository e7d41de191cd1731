/*
 * Pools reusable ByteBuffers, keeping heap and direct buffers in separate lists sorted by
 * ascending capacity so an obtain call can take the first one large enough. A caller gets a buffer
 * from obtainHeap or obtainDirect, uses it, and hands it back through recycle, which zero-fills it
 * and returns it to the matching list. release drops every cached buffer and resets the counters.
 * All methods are static and synchronized on the class, so the lists and the shared zero source
 * are used by one thread at a time.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BufferPool {
  /**
   * Source of zeros for clear; a newly allocated buffer starts out zeroed, and this one is only
   * read from, never written.
   */
  private static ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
  private static Comparator<ByteBuffer> BYTE_BUFFER_COMPARATOR = (o1, o2) -> o1.capacity() - o2.capacity();
  private static List<ByteBuffer> heapBufferCache = new ArrayList<>();
  private static List<ByteBuffer> directBufferCache = new ArrayList<>();
  /**
   * Counts buffers newly allocated rather than taken from the cache; once past 50, each further
   * allocation is logged.
   */
  private static AtomicInteger HEAP_BUFFER_COUNT = new AtomicInteger();
  private static AtomicInteger DIRECT_BUFFER_COUNT = new AtomicInteger();

  private BufferPool() {
  }

  public static synchronized ByteBuffer obtainHeap(int size) {
    ByteBuffer byteBuffer = null;
    // First fit on an ascending list picks the smallest buffer that fits: with capacities 64, 256
    // and 1024, a request for 200 gets the 256 buffer with its limit cut to 200.
    for (ByteBuffer buffer : heapBufferCache) {
      if (buffer.capacity() >= size) {
        byteBuffer = buffer;
        break;
      }
    }
    if (byteBuffer == null) {
      HEAP_BUFFER_COUNT.incrementAndGet();
      if (HEAP_BUFFER_COUNT.get() > 50) {
        LogUtils.debug("HEAP_BUFFER_CACHE_COUNT:" + HEAP_BUFFER_COUNT.get());
      }
      byteBuffer = ByteBuffer.allocate(size);
    } else {
      heapBufferCache.remove(byteBuffer);
      byteBuffer.limit(size);
    }
    return byteBuffer;
  }

  public static synchronized ByteBuffer obtainDirect(int size) {
    ByteBuffer byteBuffer = null;
    for (ByteBuffer buffer : directBufferCache) {
      if (buffer.capacity() >= size) {
        byteBuffer = buffer;
        break;
      }
    }
    if (byteBuffer == null) {
      DIRECT_BUFFER_COUNT.incrementAndGet();
      if (DIRECT_BUFFER_COUNT.get() > 50) {
        LogUtils.debug("DIRECT_BUFFER_CACHE_COUNT:" + DIRECT_BUFFER_COUNT.get());
      }
      byteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    } else {
      directBufferCache.remove(byteBuffer);
      byteBuffer.limit(size);
    }
    return byteBuffer;
  }

  public static synchronized void recycle(ByteBuffer buffer) {
    if (buffer == null) {
      return;
    }
    if (buffer.isDirect()) {
      directBufferCache.add(buffer);
      Collections.sort(directBufferCache, BYTE_BUFFER_COMPARATOR);
    } else {
      heapBufferCache.add(buffer);
      Collections.sort(heapBufferCache, BYTE_BUFFER_COMPARATOR);
    }
    // clear sets position to 0 and limit to capacity, so the zero-fill below covers the whole
    // buffer and a later obtain starts at position 0.
    buffer.clear();
    clear(buffer);
  }

  public static synchronized void clear(ByteBuffer buffer) {
    if (buffer == null) {
      return;
    }
    // The zero source grows to twice the needed length, so a run of slightly larger buffers does
    // not reallocate it each time.
    if (EMPTY_BUFFER.capacity() < buffer.remaining()) {
      EMPTY_BUFFER = ByteBuffer.allocateDirect(buffer.remaining() * 2);
    }
    EMPTY_BUFFER.position(0);
    EMPTY_BUFFER.limit(buffer.remaining());
    // mark and reset restore the position, since put advances it by the number of zeros written.
    buffer.mark();
    buffer.put(EMPTY_BUFFER);
    buffer.reset();
  }

  public static synchronized void release() {
    heapBufferCache.clear();
    directBufferCache.clear();
    HEAP_BUFFER_COUNT.set(0);
    DIRECT_BUFFER_COUNT.set(0);
    EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
  }
}
