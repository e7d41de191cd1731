/*
 * Drives each frame by calling create, then checkValid, then the subclass's onRender, and finally
 * checks for an OpenGL error once drawing is done.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

public abstract class Render extends GLComponent {

    public final void render() {
        create();
        checkValid();
        onRender();
        GLContext.checkOpenGLError();
    }

    public abstract void setFrameWidth(int frameWidth);

    public abstract void setFrameHeight(int frameHeight);

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    protected abstract void onRender();

}
