package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * The EGL context of one render thread (player, exporter, thumbnails): made sharing another
 * manager's textures or alone, bound to its thread by init()/makeCurrent(), and found again on
 * that thread through getInstance().
 */
public class EglManager extends EglCore {

    public EglManager(EglManager sharedContext, boolean recordable) {
        super(sharedContext, recordable);
    }

    /**
     * The manager current on the calling thread; throws IllegalStateException when none is, or
     * when the current context is not a manager.
     */
    public static EglManager getInstance() {
        GLContext context = getCurrentGLContext();
        if (!(context instanceof EglManager)) {
            throw new IllegalStateException("the current GLContext is not an EglManager");
        }
        return (EglManager) context;
    }

    public void init() {
        makeCurrent();
    }

    /**
     * Back to the manager's own surface after drawing to a window surface.
     */
    public void makeDefaultCurrent() {
        makeCurrent();
    }

    /**
     * An output surface drawing into the given Surface or SurfaceTexture with this manager's
     * context; its EGL surface is made at the first draw.
     */
    public EglOutputSurface createOutputSurface(Object surface) {
        return new EglOutputSurface(surface);
    }

    public EGLDisplay getDisplay() {
        return getEGLDisplay();
    }

    public EGLConfig getConfig() {
        return getEGLConfig();
    }

    public EGLContext getContext() {
        return getEGLContext();
    }

    public static void checkEglError() {
        checkEGLError();
    }

    public static void checkGlError() {
        checkOpenGLError();
    }
}
