/*
 * Holds a frame's timestamp in milliseconds, microseconds and nanoseconds, with each setter
 * deriving the other two. It also carries a recycled flag, after which the setters and recycle
 * throw IllegalStateException.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

public abstract class Frame {
  private int timeMs;
  private long timeUs;
  private long timeNs;
  boolean recycle;

  public synchronized int getTimeMs() {
    return timeMs;
  }

  public synchronized long getTimeUs() {
    return timeUs;
  }

  public synchronized long getTimeNs() {
    return timeNs;
  }

  public synchronized void setTimeMs(int timeMs) {
    this.timeMs = timeMs;
    // The cast to long happens before the multiplication, so 3000 ms gives 3,000,000,000 ns
    // instead of wrapping in int.
    this.timeUs = 1000 * (long) timeMs;
    this.timeNs = 1000 * 1000 * (long) timeMs;
    checkRecycle();
  }

  public synchronized void setTimeNs(long timeNs) {
    this.timeNs = timeNs;
    this.timeUs = timeNs / 1000;
    // Integer division truncates: 1,500,999 ns gives 1500 µs and 1 ms.
    this.timeMs = (int) (timeUs / 1000);
    checkRecycle();
  }

  public synchronized void setTimeUs(long timeUs) {
    this.timeUs = timeUs;
    this.timeNs = timeUs * 1000;
    this.timeMs = (int) (timeUs / 1000);
    checkRecycle();
  }

  void checkRecycle() {
    if (isRecycle()) {
      throw new IllegalStateException("can do this, it is recycled");
    }
  }

  public synchronized boolean isRecycle() {
    return recycle;
  }

  synchronized void setRecycle(boolean recycle) {
    this.recycle = recycle;
  }

  /**
   * Calling this on a frame that is already recycled throws from checkRecycle.
   */
  public synchronized void recycle() {
    checkRecycle();
    if (recycle) {
      return;
    }
    this.recycle = true;
    onRecycle();
  }

  /**
   * Package-private hook run when the frame is recycled; it zeroes all three times.
   */
  void onRecycle() {
    timeNs = 0;
    timeUs = 0;
    timeMs = 0;
  }
}
