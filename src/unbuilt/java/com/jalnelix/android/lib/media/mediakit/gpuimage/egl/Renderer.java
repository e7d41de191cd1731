/*
 * Wraps one EGL surface and forwards make-current, swap, presentation-time and release calls for
 * it to the shared egl object.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

public class Renderer {

    protected com.jalnelix.android.lib.media.mediakit.gpuimage.egl.Releasable egl;
    private EGLSurface surface;
    private int width, height;

    public void makeCurrent() {
        egl.makeCurrent(surface);
    }

    public void unbind() {
        egl.makeNothingCurrent();
    }

    public boolean swapBuffers3() {
        // A failed swap is only logged, and the false result goes back to the caller to handle.
        boolean result = egl.swapBuffers(surface);
        if (!result) {
            Log.d("MediaKitLOG", "WARNING: swapBuffers() failed");
        }
        return result;
    }

    public void setPresentationTime(long nsecs) {
        egl.setPresentationTime(surface, nsecs);
    }

    public void destroy() {
        // Unbinding first keeps the surface from being current while it is released.
        unbind();
        egl.releaseSurface(surface);
        surface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }
}
