/*
 * Wraps one GL program built from a vertex and a fragment shader source. compileShader frees
 * anything held, creates a program, compiles both sources through GlUtils, attaches them and
 * links. An id of -1 marks that nothing is held. releaseProgram deletes only positive ids and then
 * resets all three, and useProgram binds the program only when one exists. Every method that calls
 * GLES20 needs a current GL context on the calling thread.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

public class TextureProgram {
    /**
     * -1 is the "no object" marker; GL hands out positive names, so the > 0 and <= 0 checks below
     * rely on it.
     */
    private int programObjectId = -1, vertexShaderId = -1, fragmentShaderId = -1;
    private String vertexShaderCode, fragmentShaderCode;

    public void compileShader(String vertexCode, String fragmentCode) {
        // Releasing first means a second compile deletes the old program and shaders rather than
        // leaving them allocated in the context.
        releaseProgram();
        programObjectId = GLES20.glCreateProgram();
        vertexShaderCode = vertexCode;
        fragmentShaderCode = fragmentCode;
        vertexShaderId = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        fragmentShaderId = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        // Attach the shader Program
        GLES20.glAttachShader(programObjectId, vertexShaderId);
        GLES20.glAttachShader(programObjectId, fragmentShaderId);
        GLES20.glLinkProgram(programObjectId);
    }

    /**
     * 获取Program ID
     */
    public int getProgramId() {
        return programObjectId;
    }

    /**
     * 释放Program
     */
    public void releaseProgram() {
        // The guards skip deletion for ids still at -1, so calling this twice, or before any
        // compile, makes no GL delete calls.
        if (vertexShaderId > 0) {
            GLES20.glDeleteShader(vertexShaderId);
        }
        if (fragmentShaderId > 0) {
            GLES20.glDeleteShader(fragmentShaderId);
        }
        if (programObjectId > 0) {
            GLES20.glDeleteProgram(programObjectId);
        }
        vertexShaderId = -1;
        fragmentShaderId = -1;
        programObjectId = -1;
    }

    /**
     * Returns false when no program has been created or it was released, so a caller can skip
     * drawing instead of binding an invalid id.
     */
    public boolean useProgram() {
        if (programObjectId <= 0) {
            return false;
        }
        GLES20.glUseProgram(programObjectId);
        return true;
    }
}
