/*
 * Shows an image file as a still video. The file is decoded at the texture size whenever that size
 * changes and drawn into the frame's texture, using the rotation read once in the constructor.
 * Seeking and stepping do nothing, and the stream ends only when seekFrame goes outside the
 * duration.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.source.ImageSource;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

public class ImageSourceDecoder extends VideoFrameDecoder<ImageSource> {
  private int rotation;

  public ImageSourceDecoder(ImageSource imageSource, VideoResampleConfig videoResampleConfig) {
    super(imageSource, videoResampleConfig);
    rotation = BitmapUtils.getBitmapRotation(imageSource.getData());
  }

  @Override
  protected void onFrameRender(VideoFrame videoFrame) {
  }

  @Override
  protected void onTextureSizeChange(int textureWidth, int textureHeight) {
    ImageSource imageSource = getSource();
    Bitmap outBitmap = BitmapUtils.decodeFile(imageSource.getData(), textureWidth, textureHeight);
    GLTexture texture = videoFrame.getTexture();
    texture.render(outBitmap, rotation);
    // The decoded bitmap is only needed for the upload, so it is recycled right after render.
    BitmapUtils.recycleBitmap(outBitmap);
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
