/*
 * Draws an external texture into framebuffer 0, scaled to fit the output size while keeping its
 * aspect ratio. The size and rotation setters store their values at once but queue the matrix
 * update in drawList. onSurfaceRender runs that queue on the render thread before drawing, so the
 * texture renderer is touched only there. onSurfaceCreate must run before the first frame, because
 * it builds the renderer that the queued tasks and draw use; onSurfaceRelease drops the renderer
 * and discards any pending tasks.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.render.BaseTextureRender;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EGLSurfaceRender;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 从外部纹理上绘制输出，会对纹理缩放等计算{@link #setOutputSize(int, int)}
 */
public class VideoSurfaceRender implements EGLSurfaceRender {
    /**
     * A CopyOnWriteArrayList lets setters on other threads add tasks while runDrawList iterates
     * over a snapshot.
     */
    private List<Runnable> drawList = new CopyOnWriteArrayList<>();
    private BaseTextureRender textureRender;
    private int textureId = -1;
    private int inputWith = -1;
    private int inputHeight = -1;
    private int outputWidth;
    private int outputHeight;
    private int rotation = 0;

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }


    public void setInputSize(int inputWidth, int inputHeight) {
        this.inputWith = inputWidth;
        this.inputHeight = inputHeight;
        runOnRender(this::updateSize);
    }

    public void setOutputSize(int outputWith, int outputHeight) {
        this.outputWidth = outputWith;
        this.outputHeight = outputHeight;
        runOnRender(() -> {
            textureRender.setViewPortSize(outputWith, outputHeight);
            updateSize();
        });
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        runOnRender(this::updateSize);
    }

    public void updateSize() {
        // Skipped until a positive output size is set, since the fit matrix needs a nonzero
        // target.
        if (outputWidth <= 0 || outputHeight <= 0) {
            return;
        }
        float[] centerInsideMatrix = MatrixUtils.newMatrix();
        // Rotations of 90 or 270 swap the input sides, so a 1920x1080 input at rotation 90 is
        // fitted as 1080x1920.
        int w = (rotation % 180) == 0 ? inputWith : inputHeight;
        int h = (rotation % 180) == 0 ? inputHeight : inputWith;
        MatrixUtils.getCenterInsideMatrix(centerInsideMatrix, w, h, outputWidth, outputHeight);
        textureRender.setPositionMatrix(centerInsideMatrix);
    }

    private void runDrawList() {
        Iterator<Runnable> iterator = drawList.iterator();
        while (iterator.hasNext()) {
            try {
                Runnable runnable = iterator.next();
                runnable.run();
                // A task is removed only after it runs, so it executes once; a task that throws
                // stays queued and is retried on the next frame.
                drawList.remove(runnable);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    private void runOnRender(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        drawList.add(runnable);
    }

    /**
     * 镜像翻转，还原纹理
     */
    private static float[] FLIP_TEXTURE_MATRIX = MatrixUtils.newMatrix();

    static {
        // Scaling y by -1 and then translating by -1 maps y to 1 - y, which flips the texture
        // vertically within the 0..1 range.
        Matrix.scaleM(FLIP_TEXTURE_MATRIX, 0, 1, -1, 1);
        Matrix.translateM(FLIP_TEXTURE_MATRIX, 0, 0, -1, 0);
    }

    @Override
    public void onSurfaceCreate() {
        textureRender = new BaseTextureRender();
        textureRender.setTextureMatrix(FLIP_TEXTURE_MATRIX);
    }

    @Override
    public void onSurfaceRender() {
        runDrawList();
        // Framebuffer 0 is the current EGL surface's default framebuffer, so drawing reaches the
        // surface and not an offscreen target.
        GlUtils.bindFramebuffer(0);
        textureRender.draw(textureId);
    }

    @Override
    public void onSurfaceRelease() {
        textureRender.release();
        textureRender = null;
        drawList.clear();
        textureId = -1;
    }
}
