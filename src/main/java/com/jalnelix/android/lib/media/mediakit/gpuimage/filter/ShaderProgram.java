/*
 * Wraps one GL program object built from a vertex and a fragment shader source. initProgram
 * releases whatever was built before, then creates, compiles, attaches and links. use binds the
 * program only while it holds a positive id, and release deletes the shaders and the program and
 * returns every id to -1.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

/**
 * OpenGL程序，用于运行GPU
 */
public class ShaderProgram {
    private int programId = -1;
    private String vertexSource;
    private String fragmentSource;
    // 顶点和片段着色器
    private int vertexShaderId;
    private int fragmentShaderId;

    public ShaderProgram() {
        vertexShaderId = -1;
        fragmentShaderId = -1;
    }

    /**
     * 调用平台API初始化
     */
    public void initProgram(String vertexSource, String fragmentSource) {
        // Calling initProgram again therefore deletes the earlier program and shaders before
        // building new ones.
        release();
        programId = GLES20.glCreateProgram();
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;

        // 编译着色器
        vertexShaderId = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, this.vertexSource);
        fragmentShaderId = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentSource);
        // 将着色器附着到对象上
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);

        // 链接着色器程序
        GLES20.glLinkProgram(programId);
    }

    public int getProgramId() {
        return programId;
    }

    public void release() {
        // Only positive ids are deleted, so release does nothing harmful before initProgram or
        // when called twice.
        if (vertexShaderId > 0) {
            GLES20.glDeleteShader(vertexShaderId);
        }
        if (fragmentShaderId > 0) {
            GLES20.glDeleteShader(fragmentShaderId);
        }
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
        }
        vertexShaderId = -1;
        fragmentShaderId = -1;
        programId = -1;
    }

    public boolean use() {
        // False before initProgram, after release, or when glCreateProgram returned 0, letting
        // callers skip drawing.
        if (programId <= 0) {
            return false;
        }
        GLES20.glUseProgram(programId);
        return true;
    }
}
