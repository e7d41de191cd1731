package com.jalnelix.android.lib.media.mediakit.camera.render;

import android.graphics.Bitmap;
import android.opengl.EGLContext;

/**
 * Follows the recorded frame for a still capture: it keeps the latest processed frame, the output
 * size and the render thread's EGL context, and hands a captured Bitmap to its listener. No caller
 * asks for a capture yet, so no frame is read back.
 */
public class FrameRenderer {
    public interface Listener {
        void onBitmapCaptured(Bitmap bitmap);
    }

    private Listener listener;
    private EGLContext eglContext;
    private int lastTexture = -1;
    private int width;
    private int height;
    private int outputWidth;
    private int outputHeight;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setOutputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void renderFrame(int textureId) {
        lastTexture = textureId;
    }

    public void release() {
        lastTexture = -1;
        eglContext = null;
        listener = null;
    }
}
