/*
 * Off-screen EGL surface of a fixed pixel size, created in the constructor through the given
 * GLContext.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.gles;

/**
 * Buffer 类型的 Surface
 * <p>
 */
public class BufferSurface extends GLSurface {

    public BufferSurface(GLContext glContext, int width, int height) {
        super(glContext);
        createBufferSurface(width, height);
    }

}
