/*
 * Makes an EGL window surface from a Surface or SurfaceTexture object in the constructor and keeps
 * that object. When releaseSurface is true, release frees the object along with the EGL surface.
 * When it is false, the caller keeps ownership and release only drops the reference.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.gles;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

/**
 * WindowSurface 类型的 Surface
 * <p>
 */
public class WindowSurface extends GLSurface {
    private Object surface;
    private boolean mReleaseSurface;

    public WindowSurface(GLContext glContext, Object surface, boolean releaseSurface) {
        super(glContext);
        createSurface(surface, releaseSurface);
    }

    private void createSurface(Object surface, boolean releaseSurface) {
        super.createWindowSurface(surface);
        this.surface = surface;
        mReleaseSurface = releaseSurface;
    }

    @Override
    public void release() {
        // The EGL surface is destroyed first, before the window object it was made from.
        super.release();
        // 按类型分别释放 SurfaceTexture 与 Surface
        if (mReleaseSurface) {
            if (surface instanceof SurfaceTexture) {
                SurfaceTexture surfaceTexture = (SurfaceTexture) surface;
                boolean isReleased = false;
                // isReleased exists only from API 26 (O). Below that, the check is skipped and the
                // SurfaceTexture is released unconditionally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isReleased = surfaceTexture.isReleased();
                }
                if (!isReleased) {
                    surfaceTexture.release();
                }
            }
            if (surface instanceof Surface) {
                ((Surface) surface).release();
            }
        }
        surface = null;
    }
}
