package com.jalnelix.android.lib.media.mediakit.core.opengl;

/**
 * A GL object made once on the EglCore current at create() and deleted once, by release() or
 * when that EglCore is released (destroy).
 */
public abstract class GlResource implements GLContext.ContextReleaseListener {

    private EglCore eglCore;
    private boolean created;
    private boolean released;

    protected abstract void compile();

    protected abstract void delete();

    public final void create() {
        if (created) {
            return;
        }
        checkNotReleased();
        EglCore current = EglCore.getCurrent();
        compile();
        created = true;
        eglCore = current;
        eglCore.addContextReleaseListener(this);
    }

    /**
     * Deletes the GL object; the EglCore it was made on must be current.
     */
    public final void release() {
        if (released) {
            return;
        }
        released = true;
        if (created) {
            delete();
            eglCore.removeContextReleaseListener(this);
        }
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Created and not released yet.
     */
    public boolean isUsable() {
        return created && !released;
    }

    void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("can not do this, it is released");
        }
    }

    /**
     * Called while the EglCore it was made on is released, with that EglCore current.
     */
    public void destroy(EglCore eglCore) {
        release();
    }

    @Override
    public void onContextRelease(GLContext context) {
        destroy((EglCore) context);
    }
}
