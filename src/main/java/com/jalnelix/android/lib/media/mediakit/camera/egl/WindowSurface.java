package com.jalnelix.android.lib.media.mediakit.camera.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurfaceOnClose;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.
     *
     * @param eglCore        The EGL core instance.
     * @param surface        The input Surface.
     * @param releaseSurface Whether to release the Surface on release().
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createSurface(surface);
        this.surface = surface;
        releaseSurfaceOnClose = releaseSurface;
    }

    /**
     * No Surface is kept here, so release() frees only the EGL surface and never the
     * SurfaceTexture.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createSurface(surfaceTexture);
    }

    /**
     * Releases any resources associated with the surface.
     */
    public void release() {
        // The EGL surface built on the window is released first, then the Surface itself, but only
        // if this object owns it.
        releaseSurface();
        if (surface != null) {
            if (releaseSurfaceOnClose) {
                surface.release();
            }
            surface = null;
        }
    }
}
