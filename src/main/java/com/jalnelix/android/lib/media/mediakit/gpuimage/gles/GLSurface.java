/*
 * Wraps one EGL surface made by a GLContext and passes it to that context for make-current, swap,
 * presentation-time and pixel-read calls. A surface is created once, through createWindowSurface
 * or createBufferSurface. A second create throws until release resets the handle to
 * EGL_NO_SURFACE. Only buffer surfaces cache their size, so window surfaces ask EGL for width and
 * height on each call. Releasing the surface leaves the context alive, and releaseContext releases
 * the context separately.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Surface 的基类
 * <p>
 */
public class GLSurface {
    protected static final String TAG = "MediaKitLOG";

    /**
     * EGL_NO_SURFACE marks "not created": both create methods check it, and release restores it.
     */
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    /**
     * -1 means the size is unknown. Window surfaces keep -1, so getWidth and getHeight query EGL
     * each time.
     */
    private int mWidth = -1, mHeight = -1;
    protected GLContext glContext;

    public GLSurface(GLContext glContext) {
        this.glContext = glContext;
    }

    public void createWindowSurface(Object surface) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = glContext.createWindowSurface(surface);
    }

    public void createBufferSurface(int width, int height) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = glContext.createBufferSurface(width, height);
        mWidth = width;
        mHeight = height;
    }


    public int getWidth() {
        return mWidth < 0 ? glContext.querySurface(mEGLSurface, EGL14.EGL_WIDTH) : mWidth;
    }

    public int getHeight() {
        return mHeight < 0 ? glContext.querySurface(mEGLSurface, EGL14.EGL_HEIGHT) : mHeight;
    }

    public void makeCurrent() {
        glContext.makeCurrent(mEGLSurface);
    }

    public void makeNothingCurrent() {
        glContext.makeNothingCurrent();
    }

    /**
     * Draws into this surface while reads come from readSurface's EGL surface.
     */
    public void makeCurrentReadFrom(GLSurface readSurface) {
        glContext.makeCurrent(mEGLSurface, readSurface.mEGLSurface);
    }

    public boolean swapBuffers() {
        boolean result = glContext.swapBuffers(mEGLSurface);
        if (!result) {
            Log.d(TAG, "WARNING: swapBuffers() failed");
        }
        return result;
    }

    public void setPresentationTime(long nsecs) {
        glContext.setPresentationTime(mEGLSurface, nsecs);
    }

    /**
     * Reads the current framebuffer as RGBA bytes, 4 per pixel, with rows starting at the
     * bottom-left origin. For example, 1280x720 gives 3,686,400 bytes. The context must be current
     * on this thread for glReadPixels to read this surface.
     */
    public ByteBuffer getCurrentFrame() {
        final int width = getWidth(), height = getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
        ((Buffer) buf).rewind();
        return buf;
    }

    public GLContext getContext() {
        return glContext;
    }

    public void releaseContext() {
        glContext.release();
    }

    public void release() {
        // The surface is detached from the context before it is destroyed. Resetting the handle
        // and size lets a create method be called again.
        makeNothingCurrent();
        glContext.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mHeight = mWidth = -1;
    }

}
