/*
 * Draws a texture onto a window surface in three framebuffer stages. A YUVRender stage applies the
 * input texture matrix and rotation at the rotated input size. A BaseTextureRender stage scales
 * into the output size and an optional preview rectangle, and a final stage draws to the surface
 * before the frame is posted with its timestamp. A WDTextureProcessListener may swap the texture
 * after each of the first two stages, and most setters queue runnables that run at the start of
 * the next previewTexture draw rather than touching GL state directly.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Viewport;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.BaseTextureRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FrameBufferRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.YUVRender;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class WDPreviewSurface {

    private WDTextureProcessListener processListener;

    private FrameBufferRender yuvBufferRender;
    private FrameBufferRender previewBufferRender;
    private FrameBufferRender screenBufferRender;

    private YUVRender yuvRender;
    private BaseTextureRender previewRender;


    /**
     * Pending setting changes, run and removed at the start of the next draw; copy-on-write lets
     * setters add from other threads while runDrawList iterates.
     */
    private List<Runnable> drawList = new CopyOnWriteArrayList<>();

    /**
     * Only the callback from the latest previewTexture call receives surface errors; volatile so
     * the error callback sees the latest write.
     */
    private volatile OnPreviewCallBack onPreviewCallBack;
    final private GpuSurface.EGLWindowSurface windowSurface;

    private List<OnReleaseCallBack> releaseCallBackList = new CopyOnWriteArrayList<>();

    private Size2 inputSize = new Size2();
    private Size2 outputSize = new Size2();
    private Viewport previewRect = new Viewport();

    private ScaleType previewType = ScaleType.FIT_CENTER;
    private RotationType rotationType = RotationType.ROTATION_TYPE_0;


    public WDPreviewSurface(GpuSurface gpuSurface, SurfaceTexture surfaceTexture) {
        windowSurface = gpuSurface.newWindowSurface(surfaceTexture, false);
        init();
    }

    public WDPreviewSurface(GpuSurface gpuSurface, Surface surface, boolean recordable) {
        windowSurface = gpuSurface.newWindowSurface(surface, false, recordable);
        init();
    }

    public WDPreviewSurface(SurfaceTexture surfaceTexture) {
        this(GpuSurface.getDefault(), surfaceTexture);
    }

    public WDPreviewSurface(Surface surface) {
        this(GpuSurface.getDefault(), surface, false);
    }

    private void init() {
        // On window surface release, the three framebuffer stages are freed first, then the
        // release callbacks and the process listener are told, in that order.
        windowSurface.addReleaseCallBack(surface -> {
            yuvBufferRender.release();
            previewBufferRender.release();
            screenBufferRender.release();
            for (OnReleaseCallBack callBack : releaseCallBackList) {
                callBack.onRelease(WDPreviewSurface.this);
            }
            if (processListener != null) {
                processListener.onTextureDestroyed();
            }
        });
        windowSurface.addErrorCallBack(new GpuSurface.OnErrorCallBack() {
            @Override
            public void onError(Exception e) {
                if (onPreviewCallBack != null) {
                    onPreviewCallBack.onPreviewError(e);
                }
            }
        });

        yuvRender = new YUVRender();
        yuvBufferRender = new FrameBufferRender();
        yuvBufferRender.addRender(yuvRender);

        previewRender = new BaseTextureRender();
        previewBufferRender = new FrameBufferRender();
        previewBufferRender.addRender(previewRender);

        // The last stage has no render added of its own and draws to the window surface.
        screenBufferRender = new FrameBufferRender();
        screenBufferRender.setRenderToScreen(true);

    }


    public interface OnPreviewCallBack {
        void onPreviewSuccess();

        /**
         * Errors are ignored unless the callback overrides this.
         */
        default void onPreviewError(Exception e) {
        }

    }


    public void setTextureProcessListener(WDTextureProcessListener processListener) {
        this.processListener = processListener;
    }


    public Object getSurface() {
        return windowSurface.getSurface();
    }


    public interface OnReleaseCallBack {
        void onRelease(WDPreviewSurface windowSurface);
    }

    public void addReleaseCallBack(OnReleaseCallBack callBack) {
        ListUtils.add(releaseCallBackList, callBack);
    }

    public void removeReleaseCallBack(OnReleaseCallBack callBack) {
        ListUtils.remove(releaseCallBackList, callBack);
    }

    public void previewTexture(final int textureId, final long frameTimeUs, final OnPreviewCallBack callBack) {
        onPreviewCallBack = callBack;
        windowSurface.execute(new Runnable() {
            @Override
            public void run() {
                // Until setInputSize gives a non-empty size, nothing is drawn and neither callback
                // runs for this frame; queued setting changes run only after this check.
                if (inputSize.isEmpty()) return;
                runDrawList();
                int tmpTextureId = textureId;
                // Each stage returns the texture that holds its output, which becomes the next
                // stage's input.
                tmpTextureId = yuvBufferRender.draw(tmpTextureId);

                // The hooks get the size of the stage just drawn and return the texture to carry
                // on with; returning the given id leaves the pipeline unchanged.
                if (processListener != null)
                    tmpTextureId = processListener.onInputTextureProcess(tmpTextureId, yuvBufferRender.getWidth(), yuvBufferRender.getHeight(), frameTimeUs);

                tmpTextureId = previewBufferRender.draw(tmpTextureId);

                if (processListener != null)
                    tmpTextureId = processListener.onOutputTextureProcess(tmpTextureId, previewBufferRender.getWidth(), previewBufferRender.getHeight(), frameTimeUs);

                screenBufferRender.draw(tmpTextureId);

                // The frame is posted with its timestamp before onPreviewSuccess runs, so the
                // callback comes after the surface has received it.
                windowSurface.postFrame(frameTimeUs);
                if (callBack != null) {
                    callBack.onPreviewSuccess();
                }
            }
        });

    }


    public void release() {
        // The framebuffer stages are freed through the release callback registered in init, and
        // queued setting changes are dropped.
        windowSurface.release();
        drawList.clear();
    }

    public void setInputSize(Size2 size) {
        // The comparison and the store happen on the caller's thread, so previewTexture's empty
        // check sees the new size even before updateSize runs.
        if (!Objects.equals(inputSize, size)) {
            inputSize.set(size);
            runOnRender(new Runnable() {
                @Override
                public void run() {
                    updateSize();

                }
            });
        }
    }

    public void setOutputSize(Size2 size) {
        if (!Objects.equals(outputSize, size)) {
            outputSize.set(size);
            runOnRender(new Runnable() {
                @Override
                public void run() {
                    updateSize();
                }
            });
        }
    }

    public void setInputTextureMatrix(float[] textureMatrix) {
        runOnRender(()->{
            yuvRender.setTextureMatrix(textureMatrix);
        });
    }

    public void setInputRotationType(RotationType rotationType) {
        runOnRender(() -> {
            // Unlike the size setters, rotation and preview type are compared and stored on the
            // render side, so a call takes effect only at the next draw.
            if (rotationType == null || this.rotationType == rotationType) return;
            this.rotationType = rotationType;
            updateSize();
        });
    }

    public void setPreviewType(ScaleType previewType) {
        runOnRender(() -> {
            if (previewType == null || this.previewType == previewType) return;
            this.previewType = previewType;
            updateSize();
        });
    }


    public void setPreviewRect(Viewport previewRect) {
        if (!Objects.equals(this.previewRect, previewRect)) {
            this.previewRect.setRect(previewRect);
            runOnRender(() -> {
                updateSize();
            });
        }
    }

    private void updateSize() {
        yuvRender.setPositionMatrix(MatrixUtils.getRotationMatrix(rotationType));
        // Quarter-turn rotations swap the sides: a 1920x1080 input at rotation 90 gives a
        // 1080x1920 first stage.
        int width = rotationType.getRotation() % 180 == 0 ? inputSize.getWidth() : inputSize.getHeight();
        int height = rotationType.getRotation() % 180 == 0 ? inputSize.getHeight() : inputSize.getWidth();
        yuvBufferRender.setViewPortSize(width, height);
        int previewWidth = width;
        int previewHeight = height;
        // An empty output size keeps the rotated input size for the later stages.
        if (!outputSize.isEmpty()) {
            previewWidth = outputSize.getWidth();
            previewHeight = outputSize.getHeight();
        }
        previewBufferRender.setViewPortSize(previewWidth, previewHeight);
        screenBufferRender.setViewPortSize(previewWidth, previewHeight);
        int realWidth = previewWidth;
        int realHeight = previewHeight;
        // A preview rect narrows the drawn area: with a 200x100 output and a rect from x 50 to 150
        // and y 0 to 100, the quad spans x -0.5 to 0.5 and y -1 to 1, and scaling fits the 100x100
        // rect rather than the whole output.
        if (!previewRect.isEmpty()) {
            realWidth = previewRect.getWidth();
            realHeight = previewRect.getHeight();
            // map the preview rect from pixels to normalized device coordinates
            float[] preview_position_coordinates = new float[]{
                    previewRect.getLeft() * 2.0f / previewWidth - 1.0f,
                    previewRect.getTop() * 2.0f / previewHeight - 1.0f,
                    previewRect.getRight() * 2.0f / previewWidth - 1.0f,
                    previewRect.getTop() * 2.0f / previewHeight - 1.0f,
                    previewRect.getLeft() * 2.0f / previewWidth - 1.0f,
                    previewRect.getBottom() * 2.0f / previewHeight - 1.0f,
                    previewRect.getRight() * 2.0f / previewWidth - 1.0f,
                    previewRect.getBottom() * 2.0f / previewHeight - 1.0f};
            previewRender.setPositionCoordinates(preview_position_coordinates);
        } else {
            previewRender.setPositionCoordinates(BaseTextureRender.POSITION_COORDINATES);
        }


        float[] matrix = MatrixUtils.newMatrix();
        // FIT_CENTER fits the whole rotated frame inside the target and CENTER_CROP fills it; any
        // other type uses the identity matrix, so the frame fills the target whatever its aspect
        // ratio.
        switch (previewType) {
            case FIT_CENTER:
                MatrixUtils.getCenterInsideMatrix(matrix, width, height, realWidth, realHeight);
                break;
            case CENTER_CROP:
                MatrixUtils.getCenterCropMatrix(matrix, width, height, realWidth, realHeight);
                break;
            default:
                Matrix.setIdentityM(matrix, 0);
                break;

        }
        previewRender.setPositionMatrix(matrix);
    }

    private void runDrawList() {
        Iterator<Runnable> iterator = drawList.iterator();
        while (iterator.hasNext()) {
            try {
                Runnable runnable = iterator.next();
                // A runnable that throws is logged and stays queued, because removal comes after
                // run, so it is tried again on the next draw.
                runnable.run();
                drawList.remove(runnable);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }


    public void runOnRender(Runnable runnable) {
        if (runnable == null) return;
        // Runnables run in the order added, at the start of the next draw rather than now.
        drawList.add(runnable);
    }

}
