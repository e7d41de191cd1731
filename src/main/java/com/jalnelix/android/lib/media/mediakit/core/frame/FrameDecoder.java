/*
 * Steps a subclass through frames on a millisecond timeline. seekFrame snaps a time down to a
 * multiple of the frame duration and calls onSeekFrame, nextFrame moves one frame ahead through
 * onNextFrame, and renderFrame stamps the subclass's frame with the current time. The end is
 * reached either by seeking outside 0..duration or when the subclass reports an internal end.
 * Every public call first checks availability, so prepare must have succeeded.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

public abstract class FrameDecoder<T extends Frame> extends FrameCodec {
  /**
   * Starts one second before zero, so the first seekFrame(0) from onPrepare reaches onSeekFrame
   * whenever frames last up to 1000 ms.
   */
  private int currentTimeMs = -1000;
  private boolean endFrame;

  @Override
  protected void onPrepare() {
    seekFrame(0);
  }

  public final void seekFrame(int timeMs) {
    if (!checkAvailable()) {
      return;
    }
    // The frame duration must be positive, because the time is divided by it below.
    int frameDurationMs = getFrameDurationMs();
    int duration = getDurationMs();
    if (timeMs < 0 || timeMs > duration) {
      // Out of range: snap to the nearest frame boundary and mark the end
      timeMs = MathUtil.clamp(timeMs, 0, duration);
      // With 40 ms frames and a 1010 ms duration, a request for 1200 clamps to 1010 and snaps to
      // 1000.
      timeMs = timeMs / frameDurationMs * frameDurationMs;
      currentTimeMs = timeMs;
      endFrame = true;
      return;
    }
    endFrame = false;
    int spanTimeMs = timeMs - currentTimeMs;
    // A request less than one frame away does nothing: at 80 ms with 40 ms frames, 100 keeps 80,
    // while 130 snaps to 120 and calls onSeekFrame(40, 120).
    if (Math.abs(spanTimeMs) < frameDurationMs) {
      return;
    }
    timeMs = timeMs / frameDurationMs * frameDurationMs;
    spanTimeMs = timeMs - currentTimeMs;
    onSeekFrame(spanTimeMs, timeMs);
    currentTimeMs = timeMs;
  }

  private boolean checkAvailable() {
    if (!isAvailable()) {
      LogUtils.throwDebugError("frameDecoder is not available");
      return false;
    }
    return true;
  }

  public final T renderFrame() {
    if (!checkAvailable()) {
      return null;
    }
    if (isEndFrame()) {
      return null;
    }
    T frame = onRenderFrame();
    if (frame != null) {
      frame.setTimeMs(currentTimeMs);
    }
    return frame;
  }

  public final void nextFrame() {
    if (!checkAvailable()) {
      return;
    }
    if (isEndFrame()) {
      return;
    }
    int nextTimeMs = currentTimeMs + getFrameDurationMs();
    onNextFrame(nextTimeMs);
    // The subclass may end the stream while moving on; in that case the current time stays on the
    // last frame.
    if (!isEndFrame()) {
      currentTimeMs = nextTimeMs;
    }
  }

  public final boolean isEndFrame() {
    // The end flag set by seekFrame only counts while the decoder is available; the subclass's own
    // end always counts.
    return (endFrame && isAvailable()) || isInternalEndFrame();
  }

  protected abstract boolean isInternalEndFrame();

  protected abstract int getFrameDurationMs();

  protected abstract int getDurationMs();

  protected abstract T onRenderFrame();

  protected abstract void onSeekFrame(int spanTimeMs, int seekTimeMs);

  protected abstract void onNextFrame(int nextTimeMs);
}
