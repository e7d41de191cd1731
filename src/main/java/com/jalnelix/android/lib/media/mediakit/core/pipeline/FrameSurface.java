/*
 * Receives video frames into an external OES texture through a Surface and draws them, rotated and
 * flipped, into a GL texture. A producer writes to getSurface(). onFrameAvailable runs on the main
 * looper on API 21 and up, and it sets a flag under the lock. awaitFrameMs waits for that flag and
 * then latches the frame with updateTexImage. drawTo renders the latched frame into a target,
 * shrunk to fit the size from setWidth and setHeight.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.core.layer.VideoLayer;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.RotationMatrix;
import com.jalnelix.android.lib.media.mediakit.core.opengl.SurfaceTextureRenderer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

/**
 * 平面
 */
class FrameSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final float[] V_FLIP_MATRIX = MatrixUtils.newMatrix();

    static {
        // Together these two steps map a y coordinate to 1 - y, so 0.25 becomes 0.75, which turns
        // the image upside down within the unit square.
        Matrix.scaleM(V_FLIP_MATRIX, 0, 1f, -1f, 1f);
        Matrix.translateM(V_FLIP_MATRIX, 0, 0f, -1f, 0f);
    }

    private final GlTexture outputTexture;
    private final SurfaceTexture surfaceTexture;
    private VideoLayer source;
    private final SurfaceTextureRenderer renderer;
    private final Surface surface;
    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released = false;
    private int frameAvailableCount;
    private int width, height;

    private int lastWidth = -1;
    private int lastHeight = -1;

    FrameSurface(VideoLayer source) {
        this.source = source;

        outputTexture = GlTexture.obtainTextureOes();
        outputTexture.setWidth(source.getWidth());
        outputTexture.setHeight(source.getHeight());
        surfaceTexture = new SurfaceTexture(outputTexture.getTextureId());
        surface = new Surface(surfaceTexture);
        if (Build.VERSION.SDK_INT >= 21) {
            surfaceTexture.setOnFrameAvailableListener(this, handler);
        } else
            surfaceTexture.setOnFrameAvailableListener(this);

        renderer = new SurfaceTextureRenderer();
        EglManager.checkGlError();
        // The transform undoes the source rotation, so a source rotated by 90 gets 270. The
        // vertical flip is then combined into the same matrix.
        RotationMatrix.copyRotation(360 - source.getRotation(), renderer.getTransformMatrix());
        MatrixUtils.multiplyMatrix(renderer.getTransformMatrix(), V_FLIP_MATRIX, renderer.getTransformMatrix());
        renderer.setInputTexture(outputTexture);
        EglManager.checkGlError();
    }

    public void release() {
        if (released) {
            return;
        }

        released = true;
        // Zeroing the flag leaves nothing to latch, so woken waiters keep waiting until their
        // timeout.
        synchronized (lock) {
            frameAvailableCount = 0;
            lock.notifyAll();
        }
        surface.release();
        surfaceTexture.release();
        renderer.release();
        outputTexture.release();
    }

    public Surface getSurface() {
        return surface;
    }

    public void awaitFrame() {
        awaitFrameMs(1000);
    }

    public void awaitFrameMs(long spin) {
        if (released) {
            return;
        }
        // Waits in 10 ms slices, checking the flag after each one, until a frame is flagged or
        // spin ms have passed. On timeout, no frame is latched. updateTexImage must run on a
        // thread whose current GL context owns the texture.
        synchronized (lock) {
            long startTime = System.currentTimeMillis();
            while (frameAvailableCount <= 0) {
                try {
                    lock.wait(10);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                if (System.currentTimeMillis() - startTime > spin) {
                    break;
                }
            }
            if (frameAvailableCount > 0) {
                surfaceTexture.updateTexImage();
                // The flag is set to 1, not counted up, so several frames that arrive between
                // waits collapse into one latch of the newest image.
                frameAvailableCount = 0;
            }
        }
    }

    public void drawTo(GlTexture target) {
        // The render size is recomputed only when the requested size changes. It uses a
        // shrink-only fit, so a 1280x720 source in a 640x640 box draws at 640x360.
        if (width != lastWidth || height != lastHeight) {
            int inputWidth = source.getWidth();
            int inputHeight = source.getHeight();
            int width = lastWidth = this.width;
            int height = lastHeight = this.height;
            float scale = Math.min((width * 1.0f) / inputWidth, (height * 1.0f) / inputHeight);
            if (scale > 0 && scale < 1) {
                renderer.setWidth((int) (inputWidth * scale));
                renderer.setHeight((int) (inputHeight * scale));
            } else {
                renderer.setWidth(inputWidth);
                renderer.setHeight(inputHeight);
            }
        }

        target.drawFrom(renderer);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTransform(float[] matrix) {
        renderer.setTransformMatrix(matrix);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            frameAvailableCount = 1;
            lock.notifyAll();
        }
    }
}
