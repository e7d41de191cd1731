/*
 * Shows one in-memory bitmap as a still video. Each time the texture size changes, the bitmap is
 * scaled to fit and drawn into the frame's texture, while seeking and stepping change nothing. The
 * stream never ends from inside, only when seekFrame goes outside the duration.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.source.BitmapSource;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

import java.util.Objects;

public class BitmapSourceDecoder extends VideoFrameDecoder<BitmapSource> {
  public BitmapSourceDecoder(BitmapSource imageSource, VideoResampleConfig videoResampleConfig) {
    super(imageSource, videoResampleConfig);
  }

  @Override
  protected void onFrameRender(VideoFrame videoFrame) {
  }

  @Override
  protected void onTextureSizeChange(int textureWidth, int textureHeight) {
    BitmapSource imageSource = getSource();
    Bitmap inBitmap = imageSource.getData();
    Bitmap outBitmap = BitmapUtils.scaleBitmap(inBitmap, textureWidth, textureHeight);
    GLTexture texture = videoFrame.getTexture();
    texture.render(outBitmap);
    // The scaled copy is recycled once drawn, except when scaling returned the source bitmap
    // itself, which the source still owns.
    if (!Objects.equals(inBitmap, outBitmap)) {
      BitmapUtils.recycleBitmap(outBitmap);
    }
  }

  @Override
  protected void onSeekFrame(int spanTimeMs, int seekTimeMs) {
  }

  @Override
  protected void onNextFrame(int nextTimeMs) {
  }

  @Override
  protected boolean isInternalEndFrame() {
    return false;
  }
}
