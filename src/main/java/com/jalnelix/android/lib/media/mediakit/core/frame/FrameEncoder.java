/*
 * Base for encoders that take frames through addInputFrame and pass results to a single listener.
 * endInputFrame signals the end of input once, nextOutputFrame asks the subclass to drain output,
 * and package code reports each output frame or format change through the notify methods. Both
 * public calls do nothing while the codec is unavailable.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaFormat;

public abstract class FrameEncoder<T extends Frame> extends FrameCodec {
  private boolean endInput;
  private OnFrameEncodeListener frameEncodeListener;

  public final void endInputFrame() {
    if (!isAvailable()) {
      return;
    }
    if (endInput) {
      return;
    }
    // The flag is set before onEndInputFrame runs, so a repeat call, even one made from inside it,
    // returns early.
    endInput = true;
    onEndInputFrame();
  }

  public final void nextOutputFrame() {
    if (!isAvailable()) {
      return;
    }
    onNextOutputFrame();
  }

  void notifyOutputFrameAvailable(OutputFrame outputFrame) {
    // The field is read once, so the null check and the call use the same listener even if another
    // thread replaces it.
    OnFrameEncodeListener frameEncodeListener = this.frameEncodeListener;
    if (frameEncodeListener != null) {
      frameEncodeListener.onOutputFrameAvailable(outputFrame);
    }
  }

  void notifyOutputFormatChange(MediaFormat mediaFormat) {
    OnFrameEncodeListener frameEncodeListener = this.frameEncodeListener;
    if (frameEncodeListener != null) {
      frameEncodeListener.onOutputFormatChange(mediaFormat);
    }
  }

  public abstract void addInputFrame(T videoFrame);

  public abstract boolean isEndOfStream();

  protected abstract void onNextOutputFrame();

  protected abstract void onEndInputFrame();

  public void setFrameEncodeListener(OnFrameEncodeListener frameEncodeListener) {
    this.frameEncodeListener = frameEncodeListener;
  }

  public interface OnFrameEncodeListener {
    void onOutputFrameAvailable(OutputFrame outputFrame);

    void onOutputFormatChange(MediaFormat mediaFormat);
  }
}
