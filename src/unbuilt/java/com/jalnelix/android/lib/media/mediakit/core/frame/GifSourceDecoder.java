/*
 * Plays a GIF file as video frames through GifTexImage2D, which decodes one GIF frame at a time
 * into a GL texture. onAvailable opens the file, onPrepare allocates a texture of the GIF's size
 * plus a renderer, and the inherited seek logic maps timeline milliseconds to a GIF frame index.
 * Each render uploads the current GIF frame into that texture and draws it into the output frame
 * at the texture size. The stream ends once the index passes the last frame.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLContext;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTextureRender;
import com.jalnelix.android.lib.media.mediakit.core.source.GifSource;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.GifTexImage2D;
import pl.droidsonroids.gif.InputSource;

public class GifSourceDecoder extends VideoFrameDecoder<GifSource> {
  /**
   * Applies pMatrix to positions and tMatrix to texture coordinates, then flips the y coordinate.
   */
  private static final String VERTEX_SHADER    ="precision highp float;\n" +
      "attribute vec4 position;\n" +
      "attribute vec4 inputTextureCoordinate;\n" +
      "uniform mat4 pMatrix;\n" +
      "uniform mat4 tMatrix;\n\n" +
      "varying vec2 textureCoordinate;\n"+
      "\n"+
      "void main()\n"+
      "{\n"+
      "    gl_Position = pMatrix*position;\n"+
      "    textureCoordinate = (tMatrix * inputTextureCoordinate).xy;\n"+
      "    textureCoordinate.y = 1.0-textureCoordinate.y;\n"+
      "}";
  private int frameIndex = 0;
  private int frameCount;
  private GifTexImage2D gifTexImage2D;
  private GLTextureRender textureRender;
  private GLTexture gifTexture;

  public GifSourceDecoder(GifSource gifSource, VideoResampleConfig videoResampleConfig) {
    super(gifSource, videoResampleConfig);
  }

  @Override
  protected void onFrameRender(VideoFrame videoFrame) {
    // The GIF texture is bound so that glTexSubImage2D writes the current GIF frame into it, and
    // unbound before drawing; each GL call is followed by an error check.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gifTexture.getTextureId());
    GLContext.checkOpenGLError();
    gifTexImage2D.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0);
    GLContext.checkOpenGLError();
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    GLContext.checkOpenGLError();
    textureRender.setFrameWidth(getTextureWidth());
    textureRender.setFrameHeight(getTextureHeight());
    videoFrame.getTexture().render(textureRender);
  }

  @Override
  protected void onTextureSizeChange(int textureWidth, int textureHeight) {
  }

  @Override
  protected void onSeekFrame(int spanTimeMs, int seekTimeMs) {
    int gifFrameRate = getSource().getGifFrameRate();
    // At 10 frames per second, a seek to 250 ms gives index 2; a rate of zero or less pins the
    // index at 0.
    frameIndex = gifFrameRate <= 0 ? 0 : seekTimeMs * gifFrameRate / 1000;
    // An index at or past frameCount is not sought, and isInternalEndFrame then reports the end.
    if (frameIndex < frameCount) {
      gifTexImage2D.seekToFrame(frameIndex);
    }
  }

  @Override
  protected void onNextFrame(int nextTimeMs) {
    // Stepping reuses the seek path, so moving past the duration sets the end flag there and
    // nextFrame keeps the current time.
    seekFrame(nextTimeMs);
  }

  @Override
  protected boolean isInternalEndFrame() {
    return frameIndex >= frameCount;
  }

  @Override
  protected void onRelease() {
    super.onRelease();
    gifTexImage2D.recycle();
    textureRender.release();
    gifTexture.recycle();
  }

  @Override
  protected boolean onAvailable() {
    if (!super.onAvailable()) {
      return false;
    }
    ParcelFileDescriptor pdf = null;
    try {
      // The descriptor is closed in finally whether or not the GIF opened; an IOException leaves
      // gifTexImage2D null and the decoder unavailable.
      pdf = FileUtils.getParcelFileDescriptor(getSource().getFile().getAbsolutePath());
      gifTexImage2D = new GifTexImage2D(new InputSource.FileDescriptorSource(pdf.getFileDescriptor()), new GifOptions());
    } catch (IOException e) {
      gifTexImage2D = null;
    }finally {
      if (pdf != null) {
        try {
          pdf.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    boolean result = gifTexImage2D != null;
    return result;
  }

  @Override
  protected void onPrepare() {
    // These must be set before super.onPrepare, which seeks to 0 and so can call onSeekFrame,
    // which uses frameCount and gifTexImage2D.
    frameCount = gifTexImage2D.getNumberOfFrames();
    gifTexture = GLTexture.obtain();
    textureRender = new GLTextureRender();
    textureRender.setVertexShaderCode(VERTEX_SHADER);
    textureRender.setTexture(gifTexture);
    gifTexture.allocate(gifTexImage2D.getWidth(), gifTexImage2D.getHeight());
    super.onPrepare();
  }
}
