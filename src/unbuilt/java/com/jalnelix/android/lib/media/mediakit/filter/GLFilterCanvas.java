/*
 * Lets Android Canvas drawing be run through a chain of GL filters. drawFrame has the
 * DrawFrameProvider paint onto a Surface backed by a SurfaceTexture. Then updateFrame, called with
 * a current GL context, latches the image into an external OES texture. It draws that image
 * through the OES filter and the user filters into the default framebuffer. Counters guarded by
 * sync match the frames posted against the frames reported ready. Offscreen buffers for the
 * filters are pooled through acquireBuffer and restoreBuffer.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class GLFilterCanvas {
    /**
     * Created with texture name 0; attachToGLContext detaches it and reattaches it to a new OES
     * texture owned by surfaceBuffer.
     */
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private final Surface surface = new Surface(surfaceTexture);
    private final Paint clearPaint = new Paint();

    /**
     * Runs the OES filter first and then the user filters held in filterGroup.
     */
    private final GLFilterGroup actualFilterGroup = new GLFilterGroup();
    private final GLFilterGroup filterGroup = new GLFilterGroup();
    private final GLOESShaderFilter oesFilter = new GLOESShaderFilter();
    private final Queue<GLFilterBuffer> canvasBufferCache = new LinkedList<>();

    /**
     * Its frameBufferId stays 0, so the last filter in the chain draws into the default
     * framebuffer.
     */
    private final GLFilterBuffer screenBuffer = new GLFilterBuffer(this);
    private final GLFilterBuffer surfaceBuffer = new GLFilterBuffer(this);

    private volatile int textureWidth;
    private volatile int textureHeight;
    private volatile int bufferCacheSize = 10;
    private DrawFrameProvider drawFrameProvider;
    private float[] tempMatrix = new float[16];

    /**
     * Frames posted by drawFrame and frames reported ready by the listener; both are read and
     * written only under sync.
     */
    private int frameAvailableNum, frameRequestNum;
    private Object sync = new Object();

    public GLFilterCanvas() {
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
        actualFilterGroup.addFilter(oesFilter);
        actualFilterGroup.addFilter(filterGroup);
        surfaceBuffer.textureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void attachToGLContext() {
        surfaceTexture.detachFromGLContext();
        if (surfaceBuffer.textureId > 0) {
            GLUtils.deleteTextureId(surfaceBuffer.textureId);
        }
        surfaceBuffer.textureId = GLUtils.createOESTextureId();
        surfaceTexture.attachToGLContext(surfaceBuffer.textureId);
    }

    public void setSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setDrawFrameProvider(DrawFrameProvider drawFrameProvider) {
        this.drawFrameProvider = drawFrameProvider;
    }

    public void setBufferCacheSize(int bufferCacheSize) {
        this.bufferCacheSize = bufferCacheSize;
    }

    public void updateFrame() {
        synchronized (sync) {
            long currentTimeMillis = System.currentTimeMillis();

            // Waits in 5 ms steps, for at most about 500 ms, until the listener has reported as
            // many frames as drawFrame posted; with nothing posted it does not wait.
            while (frameRequestNum > 0 && frameAvailableNum < frameRequestNum && System.currentTimeMillis() - currentTimeMillis < 500) {
                try {
                    sync.wait(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (frameAvailableNum > 0) {
                // Calls updateTexImage once per posted frame: with 2 posted and 1 reported at the
                // timeout, it is called twice. If nothing was reported, both counters are kept for
                // the next call.
                while (frameRequestNum-- > 0) {
                    try {
                        surfaceTexture.updateTexImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                frameAvailableNum = 0;
                frameRequestNum = 0;
            }
        }


        screenBuffer.width = textureWidth;
        screenBuffer.height = textureHeight;

        surfaceBuffer.width = textureWidth;
        surfaceBuffer.height = textureHeight;

        // The matrix for the latest latched image is handed to the OES filter for sampling.
        surfaceTexture.getTransformMatrix(tempMatrix);
        oesFilter.setTextureMatrix(tempMatrix);

        // Clears the default framebuffer so the previous frame does not show where the filters
        // draw nothing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, textureWidth, textureHeight);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        actualFilterGroup.draw(surfaceBuffer, screenBuffer);
    }

    private final SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (drawFrameProvider == null) {
                throw new IllegalArgumentException("must set drawFrameProvider");
            }

            synchronized (sync) {
                frameAvailableNum++;
                sync.notifyAll();
            }
        }
    };

    public boolean drawFrame(Canvas canvas, View view, long drawingTime) {
        if (drawFrameProvider == null) {
            throw new IllegalArgumentException("must set drawFrameProvider");
        }

        Canvas surfaceCanvas;
        // lockHardwareCanvas exists from API 23; older versions fall back to a software canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            surfaceCanvas = surface.lockHardwareCanvas();
        } else {
            surfaceCanvas = surface.lockCanvas(null);
        }

        // The CLEAR transfer mode wipes the surface to transparent, so each frame starts empty
        // instead of on top of the last one.
        surfaceCanvas.drawRect(0, 0, surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), clearPaint);

        synchronized (sync) {
            frameRequestNum++;
        }
        drawFrameProvider.onDrawStart();
        boolean changed = drawFrameProvider.onDrawFrame(surfaceCanvas, view, drawingTime);
        surface.unlockCanvasAndPost(surfaceCanvas);
        return changed;
    }

    public GLFilterBuffer acquireBuffer(int width, int height) {
        // Trims the cache after taking a buffer, so a lowered bufferCacheSize also takes effect
        // here.
        GLFilterBuffer buffer = canvasBufferCache.poll();
        recycleCanvasBuffer();
        if (buffer == null) {
            int fid = GLUtils.createFrameBufferId();
            int tid = GLUtils.createTextureId();
            GLUtils.allocateTexture(tid, width, height);
            GLUtils.attachTextureToFrameBuffer(fid, tid);

            buffer = new GLFilterBuffer(this);
            buffer.frameBufferId = fid;
            buffer.textureId = tid;
            buffer.width = width;
            buffer.height = height;
        } else {
            // A reused buffer of another size gets its texture storage reallocated; a buffer of
            // the same size keeps its storage.
            if (buffer.getWidth() != width || buffer.getHeight() != height) {
                GLUtils.allocateTexture(buffer.getTextureId(), width, height);
                buffer.width = width;
                buffer.height = height;
            }
            // Clears the reused framebuffer to transparent and rebinds the default one, so the
            // buffer holds no pixels from its earlier use.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.frameBufferId);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        return buffer;
    }

    public GLFilterBuffer acquireBuffer(Bitmap bmp) {
        // flip vertically
        Matrix matrix = new Matrix();
        // GL stores texture rows bottom first while a Bitmap stores the top row first, hence the
        // flip. The flipped copy is recycled after upload; the caller's bitmap is left alone.
        matrix.postScale(1f, -1f, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        GLFilterBuffer buffer = acquireBuffer(bmp.getWidth(), bmp.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buffer.getTextureId());
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();

        return buffer;
    }

    public void restoreBuffer(GLFilterBuffer buffer) {
        if (buffer == null) {
            return;
        }
        // Returned buffers go to the back and the oldest leave first: with bufferCacheSize 10 and
        // 11 cached, the head buffer's framebuffer and texture are deleted.
        canvasBufferCache.offer(buffer);
        recycleCanvasBuffer();
    }

    private void recycleCanvasBuffer() {
        while (canvasBufferCache.size() > bufferCacheSize) {
            GLFilterBuffer canvasBuffer = canvasBufferCache.poll();
            GLUtils.deleteFrameBufferId(canvasBuffer.frameBufferId);
            GLUtils.deleteTextureId(canvasBuffer.textureId);
        }
    }

    public void addFilter(int index, GLFilter filter) {
        filterGroup.addFilter(index, filter);
    }

    public int indexOfFilter(GLFilter filter) {
        return filterGroup.indexOfFilter(filter);
    }

    public void addFilter(GLFilter filter) {
        filterGroup.addFilter(filter);
    }

    public void removeFilter(GLFilter filter) {
        filterGroup.removeFilter(filter);
    }

    public boolean contains(GLFilter filter) {
        return filterGroup.contains(filter);
    }

    public int getFilterSize() {
        return filterGroup.getFilterSize();
    }

    public boolean isFilterEmpty() {
        return filterGroup.isFilterEmpty();
    }

    /**
     * Get screen width.
     */
    public int getWidth() {
        // Set from textureWidth on each updateFrame, so a new setSize shows here only after the
        // next frame.
        return screenBuffer.getWidth();
    }

    /**
     * Get screen height.
     */
    public int getHeight() {
        return screenBuffer.getHeight();
    }

    /**
     * Supplies the Canvas drawing: onDrawStart is called just before onDrawFrame, and drawFrame
     * returns the result of onDrawFrame.
     */
    public interface DrawFrameProvider {
        void onDrawStart();

        boolean onDrawFrame(Canvas canvas, View view, long drawingTime);
    }
}
