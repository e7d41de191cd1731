/*
 * An EGL surface that is created lazily on first use and destroyed at most once. Calls after
 * release() fail.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

/**
 * An EGL surface made on first use and destroyed once.
 */
public abstract class RenderTarget {
    private boolean created;
    private boolean released;

    protected abstract void createWindowSurface();

    protected abstract void releaseSurface();

    /**
     * This throws once released, even if the surface was never made. Otherwise it creates the
     * surface only on the first call.
     */
    public void ensureCreated() {
        if (released) {
            throw new IllegalStateException("render target is released");
        }
        if (!created) {
            createWindowSurface();
            created = true;
        }
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        // A target released before it was ever created has no surface to destroy.
        if (created) {
            releaseSurface();
        }
    }
}
