/*
 * Wraps one GL texture name of a fixed target and renders into it through a framebuffer shared per
 * EglCore. drawFrom, copyFrom and clear follow one path: save the framebuffer and attachment last
 * recorded in EglCore properties, attach a texture to the shared framebuffer, then draw, copy or
 * clear, restore the saved binding and flush. EglCore properties also hold the shared
 * BitmapUploader, two pools of recycled textures by target, and counters of created textures. The
 * static obtain methods use these to reuse textures instead of creating new ones.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class GlTexture extends GlResource {
  /**
   * The EglCore current at construction. recycle() returns the texture to this core's pool even if
   * another core is current at that time.
   */
  private final EglCore eglCore;
  private final int target;
  private int textureIdHolder[] = new int[1];
  private int height;
  private int width;
  /**
   * Width over height, recomputed by each size setter. It starts at 1 for an unsized texture.
   */
  private float aspectRatio = 1f;
  /**
   * Set by recycle() and cleared by the obtain methods. Most operations throw while it is set.
   */
  private boolean recycled;

  GlTexture(int target) {
    this.target = target;
    this.eglCore = EglCore.getCurrent();
  }

  public void setHeight(int val) {
    // setSize sets width before height, so only the second update sees both new values:
    // setSize(1920, 1080) on a 1x1 texture gives 1920 first, then 1920/1080 ≈ 1.78.
    this.height = val;
    this.aspectRatio = width * 1f / height;
  }

  public void setWidth(int val) {
    this.width = val;
    this.aspectRatio = width * 1f / height;
  }

  public int getTarget() {
    return target;
  }

  public float getAspectRatio() {
    return aspectRatio;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public int getTextureId() {
    return textureIdHolder[0];
  }

  /**
   * Points this object at a texture name made elsewhere.
   */
  public void setTextureId(int textureId) {
    textureIdHolder[0] = textureId;
  }

  @Override protected void compile() {
    // Generates the name, sets linear filtering and edge clamping on it, and leaves the target
    // unbound afterwards.
    GLES20.glGenTextures(1, textureIdHolder, 0);
    EglCore.checkGlError();
    if (textureIdHolder[0] <= 0) {
      throw new IllegalStateException("textureId create fail");
    }
    //绑定纹理到target
    GLES20.glBindTexture(target, textureIdHolder[0]);
    EglCore.checkGlError();
    //通过纹理参数来设置如何图像大小进行缩放
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    EglCore.checkGlError();
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    EglCore.checkGlError();
    //当纹理坐标超出范围时，该如何渲染
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    EglCore.checkGlError();
    GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    EglCore.checkGlError();
    //解除纹理绑定
    GLES20.glBindTexture(target, 0);
    EglCore.checkGlError();
    // Only 2D textures get 1x1 RGBA storage here, so they can be attached to the framebuffer at
    // once. OES textures are left without storage.
    if (target == GLES20.GL_TEXTURE_2D) {
      setSize(1, 1);
    }
  }

  public void setSize(int width, int height) {
    // An unchanged size returns before any GL call, so resizing to the current size keeps the
    // existing pixels.
    if (width == getWidth() && height == getHeight()) {
      return;
    }
    checkNotReleased();
    checkNotRecycled();
    GLES20.glBindTexture(target, getTextureId());
    EglCore.checkGlError();
    // Passing null allocates storage without uploading data, so after a real resize the pixel
    // contents are undefined until drawn.
    GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA,
        width, height,
        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    EglCore.checkGlError();
    GLES20.glBindTexture(target, 0);
    EglCore.checkGlError();
    setWidth(width);
    setHeight(height);
  }

  public void drawFrom(FrameSource source) {
    if (source == null) {
      return;
    }
    checkNotReleased();
    checkNotRecycled();
    // Resizes to the source and clears before binding, so a source smaller than before leaves no
    // old pixels behind.
    setSize(source.getWidth(), source.getHeight());
    clear(Color.TRANSPARENT);

    // The saved values come from EglCore properties written by bindFramebuffer, not from GL. A
    // drawFrom nested inside another source's draw therefore restores the outer texture
    // afterwards.
    int oldFrameBuffer = getCachedFrameBuffer();
    int oldTextureId = getCachedAttachTexture();
    bindFramebuffer(getRenderFramebuffer(), getTextureId());
    source.draw();
    //还原FrameBuffer和textureId到设置顾虑前的状态
    bindFramebuffer(oldFrameBuffer, oldTextureId);
    GLES20.glFlush();
  }

  public void copyFrom(GlTexture texture) {
    checkNotReleased();
    checkNotRecycled();
    clear(Color.TRANSPARENT);

    int oldFrameBuffer = getCachedFrameBuffer();
    int oldTextureId = getCachedAttachTexture();

    // Here the source texture, not this one, is attached. glCopyTexSubImage2D below therefore
    // reads the source's pixels and writes them into this texture at (0,0), using this texture's
    // new size.
    bindFramebuffer(getRenderFramebuffer(), texture.getTextureId());
    setSize(texture.getWidth(), texture.getHeight());
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
    EglCore.checkGlError();
    //用于从一个帧缓冲（Framebuffer）、一个纹理（Texture）、或一个渲染缓冲（Renderbuffer）拷贝一个像素矩形到 (Texture)
    GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, getWidth(), getHeight());
    EglCore.checkGlError();
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    //还原FrameBuffer和textureId到设置顾虑前的状态
    bindFramebuffer(oldFrameBuffer, oldTextureId);
    GLES20.glFlush();
  }

  public void clear(int color) {
    checkNotReleased();
    checkNotRecycled();

    int oldFrameBuffer = getCachedFrameBuffer();
    int oldTextureId = getCachedAttachTexture();

    bindFramebuffer(getRenderFramebuffer(), getTextureId());
    setSize(getWidth(), getHeight());
    // Color channels are 0–255 ints, and dividing by 255f maps them to GL's 0–1 range.
    GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
        Color.blue(color) / 255f, Color.alpha(color) / 255f);
    EglCore.checkGlError();
    //从glClearColor函数获取数据, 然后通过glClear函数来进行清屏操作
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    EglCore.checkGlError();
    //还原FrameBuffer和textureId到设置顾虑前的状态
    bindFramebuffer(oldFrameBuffer, oldTextureId);
    GLES20.glFlush();
  }

  public void uploadBitmap(Bitmap bitmap) {
    uploadBitmap(bitmap, 0);
  }

  public void uploadBitmap(Bitmap bitmap, int flip) {
    checkNotReleased();
    checkNotRecycled();
    // One uploader is shared per EglCore. It is given the bitmap and flip flag, then drawn into
    // this texture like any other FrameSource.
    BitmapUploader render = getBitmapUploader();
    render.setBitmap(bitmap, flip);
    drawFrom(render);
  }

  private void bindFramebuffer(int frameBuffer, int texture) {
    EglCore eglCore = EglCore.getCurrent();
    // The binding is recorded before binding, so getCachedFrameBuffer and getCachedAttachTexture
    // can restore it later.
    eglCore.setProperty("current_frame_butter", frameBuffer);
    eglCore.setProperty("current_attach_texture", texture);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
    EglCore.checkGlError();
    // Framebuffer 0 or texture 0 only rebinds, with no change to the color attachment. Restoring 0
    // returns to the default framebuffer.
    if (frameBuffer > 0 && texture > 0) {
      //将帧缓冲对象和一个2D纹理单元进行绑定
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
      EglCore.checkGlError();
    }
  }

  private int getCachedAttachTexture() {
    EglCore eglCore = EglCore.getCurrent();
    // A missing recorded value counts as 0, meaning the default framebuffer or no texture.
    return eglCore.getProperty("current_attach_texture") == null ? 0
        : (int) eglCore.getProperty("current_attach_texture");
  }

  private int getCachedFrameBuffer() {
    EglCore eglCore = EglCore.getCurrent();
    return eglCore.getProperty("current_frame_butter") == null ? 0
        : (int) eglCore.getProperty("current_frame_butter");
  }

  private BitmapUploader getBitmapUploader() {
    EglCore eglCore = EglCore.getCurrent();
    BitmapUploader render = (BitmapUploader) eglCore.getProperty("bitmap_render");
    if (render == null) {
      render = new BitmapUploader();
      render.create();
      eglCore.setProperty("bitmap_render", render);
    }
    return render;
  }

  private int getRenderFramebuffer() {
    EglCore eglCore = EglCore.getCurrent();
    // Generated once per EglCore and cached under render_frame_butter. A stored 0 or a missing
    // entry triggers a new one.
    int framebufferId = eglCore.getProperty("render_frame_butter") == null ? 0
        : (int) eglCore.getProperty("render_frame_butter");
    if (framebufferId <= 0) {
      int[] framebuffers = new int[1];
      //glGenFramebuffers 函数分配帧缓冲对象名称
      GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
      EglCore.checkGlError();
      framebufferId = framebuffers[0];
      eglCore.setProperty("render_frame_butter", framebufferId);
    }
    return framebufferId;
  }

  @Override public void destroy(EglCore eglCore) {
    super.destroy(eglCore);
    // After the texture is released, the framebuffer shared by all textures on this core is
    // deleted and its entry set to 0. The next draw on any texture then generates a fresh one.
    Object oldFramebufferId = eglCore.getProperty("render_frame_butter");
    if (oldFramebufferId != null && (int) oldFramebufferId > 0) {
      GLES20.glDeleteFramebuffers(1, new int[]{(int) oldFramebufferId}, 0);
      eglCore.setProperty("render_frame_butter", 0);
    }
  }

  public void recycle() {
    // Already released textures are ignored, and recycling twice throws from checkNotRecycled.
    if (isReleased()) {
      return;
    }
    checkNotRecycled();
    if (recycled) {
      return;
    }
    recycled = true;
    // Only OES and 2D targets are pooled. A texture of any other target is only marked recycled.
    if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
      textureOesPool(eglCore).add(this);
    } else if (target == GLES20.GL_TEXTURE_2D) {
      texture2DPool(eglCore).add(this);
    }
  }

  public boolean isRecycled() {
    return recycled;
  }

  void checkNotRecycled() {
    if (isRecycled()) {
      throw new IllegalStateException("can do this, it is recycled");
    }
  }

  public static GlTexture obtainTexture2D() {
    EglCore eglCore = EglCore.getCurrent();
    // Only the head of the pool is checked: if it was released, a new texture is created instead
    // of polling further. A reused texture keeps its last size and contents.
    GlTexture texture = texture2DPool(eglCore).poll();
    if (texture != null && !texture.isReleased()) {
    } else {
      texture = null;
    }
    if (texture != null) {
      texture.recycled = false;
      return texture;
    } else {
      texture = new GlTexture(GLES20.GL_TEXTURE_2D);
      texture.create();
      AtomicInteger count = texture2DCount(eglCore);
      count.incrementAndGet();
      // The counter counts creations per EglCore and is not lowered by reuse, so values above 50
      // flag heavy allocation in the debug log.
      if (count.get() > 50) {
        LogUtils.debug("TEXTURE_2D_CACHE_COUNT:" + count.get());
      }
      return texture;
    }
  }

  public static GlTexture obtainTextureOes() {
    EglCore eglCore = EglCore.getCurrent();
    // Same reuse rules as obtainTexture2D, applied to external OES textures.
    GlTexture texture = textureOesPool(eglCore).poll();
    if (texture != null && !texture.isReleased()) {
    } else {
      texture = null;
    }
    if (texture != null) {
      texture.recycled = false;
      return texture;
    } else {
      texture = new GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
      texture.create();
      AtomicInteger count = textureOesCount(eglCore);
      count.incrementAndGet();
      if (count.get() > 50) {
        LogUtils.debug("TEXTURE_OES_CACHE_COUNT:" + count.get());
      }
      return texture;
    }
  }

  private static Queue<GlTexture> texture2DPool(EglCore eglCore) {
    Queue<GlTexture> texture2DCache = (Queue<GlTexture>) eglCore.getProperty("texture_2d_cache");
    // The queue is created lazily per EglCore. ConcurrentLinkedQueue lets add and poll run from
    // different threads without locking.
    if (texture2DCache == null) {
      texture2DCache = new ConcurrentLinkedQueue<>();
    }
    eglCore.setProperty("texture_2d_cache", texture2DCache);
    return texture2DCache;
  }

  private static Queue<GlTexture> textureOesPool(EglCore eglCore) {
    Queue<GlTexture> textureOesCache = (Queue<GlTexture>) eglCore.getProperty("texture_oes_cache");
    if (textureOesCache == null) {
      textureOesCache = new ConcurrentLinkedQueue<>();
    }
    eglCore.setProperty("texture_oes_cache", textureOesCache);
    return textureOesCache;
  }

  private static AtomicInteger texture2DCount(EglCore eglCore) {
    AtomicInteger texture2DCount =
        (AtomicInteger) eglCore.getProperty("texture_2d_count");
    // Created lazily per EglCore, like the pool helpers.
    if (texture2DCount == null) {
      texture2DCount = new AtomicInteger();
    }
    eglCore.setProperty("texture_2d_count", texture2DCount);
    return texture2DCount;
  }

  private static AtomicInteger textureOesCount(EglCore eglCore) {
    AtomicInteger textureOesCount =
        (AtomicInteger) eglCore.getProperty("texture_oes_count");
    if (textureOesCount == null) {
      textureOesCount = new AtomicInteger();
    }
    eglCore.setProperty("texture_oes_count", textureOesCount);
    return textureOesCount;
  }

  @Override protected void delete() {
    //glDeleteTextures 函数用于删除纹理
    GLES20.glDeleteTextures(1, textureIdHolder, 0);
    EglCore.checkGlError();
  }
}
