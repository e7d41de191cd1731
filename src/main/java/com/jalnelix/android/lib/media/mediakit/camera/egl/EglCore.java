package com.jalnelix.android.lib.media.mediakit.camera.egl;

import android.opengl.EGLContext;

import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;

/**
 * The camera's EGL context: a GLContext made from a raw shared EGLContext (null for none).
 */
public class EglCore extends GLContext {

    public EglCore(EGLContext sharedContext, int flags) {
        super(sharedContext, flags);
    }
}
