/*
 * Template for a drawable frame: draw() creates resources, rejects released use, runs onRender,
 * then checks GL errors.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

public abstract class FrameSource extends GlResource {

  protected abstract void onRender();

  //确保资源已创建后执行渲染
  public final void draw() {
    create();
    checkNotReleased();
    onRender();
    EglCore.checkGlError();
  }

  public abstract int getHeight();

  public abstract int getWidth();

}
