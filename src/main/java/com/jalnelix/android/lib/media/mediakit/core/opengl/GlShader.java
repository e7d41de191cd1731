/*
 * Wraps one GL shader object compiled from a source string, which GlFilter attaches to and
 * detaches from its program. compile() creates and compiles the shader. A failed compile leaves
 * shaderId at 0, which attach, detach and delete all skip.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

class GlShader extends GlResource {

  //将源码编译成GlShader对象
  private int shaderId;
  private final String source;

  public GlShader(String src) {
    this.source = src;
  }

  @Override protected void compile() {
    // The stage is picked from the source text: a source containing gl_Position becomes a vertex
    // shader, and everything else becomes a fragment shader.
    if (source.contains("gl_Position")) {
      shaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
    } else {
      shaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
    }

    EglCore.checkGlError();

    if (shaderId <= 0) {
      throw new IllegalStateException("shaderId create fail");
    }
    GLES20.glShaderSource(shaderId, source);
    GLES20.glCompileShader(shaderId);

    int[] params = new int[1];
    //获得对特定着色器对象(shader object)的信息参数。
    GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, params, 0);

    // On failure the info log is logged and the shader deleted instead of throwing, so the object
    // stays usable but attaches nothing.
    if (params[0] == 0) {
      String errorLogText = GLES20.glGetShaderInfoLog(shaderId);
      LogUtils.error("Shader Compile error: " + errorLogText);
      GLES20.glDeleteShader(shaderId);
      shaderId = 0;
    }
  }

  public void attach(int programId) {
    checkNotReleased();
    if (programId > 0) {
      if (shaderId > 0) {
        GLES20.glAttachShader(programId, shaderId);
        EglCore.checkGlError();
      }
    }
  }

  public void detach(int programId) {
    checkNotReleased();
    if (programId > 0) {
      if (shaderId > 0) {
        GLES20.glDetachShader(programId, shaderId);
        EglCore.checkGlError();
      }
    }
  }

  @Override protected void delete() {
    if (shaderId > 0) {
      GlUtils.deleteShader(shaderId);
      EglCore.checkGlError();
    }
  }

}
