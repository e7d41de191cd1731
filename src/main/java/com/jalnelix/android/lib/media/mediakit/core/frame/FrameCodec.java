/*
 * Lifecycle base for codecs. prepare runs once, asks onAvailable whether the codec can work, and
 * calls onPrepare only if it can. release runs once and calls onRelease only after a successful
 * prepare.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

public abstract class FrameCodec {
  private boolean prepare;
  private boolean release;
  private boolean available;

  public final boolean isAvailable() {
    return available && !release;
  }

  public final void prepare() {
    if (prepare) {
      return;
    }
    prepare = true;
    // isAvailable turns false after release even though this flag stays set.
    available = onAvailable();
    if (available) {
      onPrepare();
    }
  }

  public void release() {
    if (release) {
      return;
    }
    release = true;
    if (prepare && available) {
      onRelease();
    }
  }

  public final boolean isRelease() {
    return release;
  }

  public final boolean isPrepared() {
    return prepare;
  }

  protected abstract boolean onAvailable();

  protected abstract void onPrepare();

  protected abstract void onRelease();
}
