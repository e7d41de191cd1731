package com.jalnelix.android.lib.media.mediakit.camera.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * Common base class for EGL surfaces.
 */
public class EglSurfaceBase {
    // EglCore object we're associated with.
    protected EglCore eglCore;

    /**
     * Holds EGL_NO_SURFACE whenever no surface exists; hasSurface() and the guard in
     * createSurface() rely on that.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * -1 means the size is not yet known; releaseSurface() resets both fields to it.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;

    /**
     * Constructor.
     * <p>
     * Associates this surface with the provided EGL core.
     *
     * @param core The EGL core instance.
     */
    protected EglSurfaceBase(EglCore core) {
        eglCore = core;
    }

    /**
     * Creates an EGL surface associated with a Surface or SurfaceTexture.
     *
     * @param surface The output Surface/SurfaceTexture.
     */
    public void createSurface(Object surface) {
        // Only one EGL surface per object; releaseSurface() must be called before another can be
        // created.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    /**
     * Returns true if the surface has been created.
     */
    public boolean hasSurface() {
        return eglSurface != EGL14.EGL_NO_SURFACE;
    }

    /**
     * Releases the EGL surface.
     */
    public void releaseSurface() {
        eglCore.releaseSurface(eglSurface);
        // Resetting to EGL_NO_SURFACE lets createSurface() be called again on this object.
        eglSurface = EGL14.EGL_NO_SURFACE;
        surfaceWidth = surfaceHeight = -1;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Calls eglSwapBuffers() and logs a warning on failure.
     *
     * @return false on failure
     */
    public boolean swapBuffers() {
        boolean result = eglCore.swapBuffers(eglSurface);
        if (!result) {
            // A failed swap is only logged at debug level, so callers must check the return value.
            Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
        }
        return result;
    }

    /**
     * Sends the presentation time stamp to EGL.
     *
     * @param nsecs Timestamp, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }
}
