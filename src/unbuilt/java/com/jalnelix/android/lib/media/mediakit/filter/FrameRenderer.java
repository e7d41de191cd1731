/*
 * Renders a View-drawn frame through a GL filter chain. drawToSurface locks a canvas on a Surface
 * backed by a SurfaceTexture, clears it, lets the FrameProvider draw, and posts it, counting one
 * pending frame. Each post makes the SurfaceTexture listener count one available frame. drawFrame,
 * on the GL thread, waits briefly for those counts to match, latches the frames into the OES
 * texture, and renders inputTarget through filterChain into the default framebuffer. A provider
 * must be set before frames arrive, and rebindTexture must run in the GL context before drawFrame.
 * Pooled render targets serve the filters' intermediate steps.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import android.graphics.Canvas;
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

public class FrameRenderer {

    public interface FrameProvider {
        void prepareDraw();

        boolean draw(Canvas canvas, View contentView, long contentPos);
    }

    /**
     * Volatile because setSize may run on a different thread from drawFrame, which reads these.
     */
    private volatile int width;
    private volatile int height;
    private FrameProvider frameProvider;
    /**
     * pendingFrames counts canvases posted and availableFrames counts frame callbacks. Both are
     * guarded by frameLock and reset to zero once latched.
     */
    private int pendingFrames;
    private int availableFrames;
    /**
     * Created with texture name 0; rebindTexture moves it onto a real OES texture in the current
     * GL context.
     */
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private final Surface surface = new Surface(surfaceTexture);
    private final Paint clearPaint = new Paint();
    /**
     * The OES filter runs first and passThroughChain after it; the latter starts empty and
     * getAuxFilterCount reports its size.
     */
    private final FilterGroup filterChain = new FilterGroup();
    private final FilterGroup passThroughChain = new FilterGroup();
    private final ExternalTextureFilter oesFilter = new ExternalTextureFilter();
    private final Queue<RenderTarget> renderTargetPool = new LinkedList<>();
    /**
     * Its framebufferId is never set and stays 0, so the chain's last step draws into the default
     * framebuffer that drawFrame binds.
     */
    private final RenderTarget outputTarget = new RenderTarget(this);
    private final RenderTarget inputTarget = new RenderTarget(this);

    private volatile int maxPoolSize = 10;

    private float[] transformMatrix = new float[16];
    private Object frameLock = new Object();

    private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Thrown on the SurfaceTexture's callback thread, not to the caller of drawToSurface.
            if (frameProvider == null) {
                throw new IllegalArgumentException("must set drawFrameProvider");
            }
            synchronized (frameLock) {
                availableFrames++;
                frameLock.notifyAll();
            }
        }
    };

    public FrameRenderer() {
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        filterChain.addFilter(oesFilter);
        filterChain.addFilter(passThroughChain);
        inputTarget.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void rebindTexture() {
        // Detaching first lets the SurfaceTexture move from any earlier context. The old texture
        // is deleted before a fresh OES texture is created and attached.
        surfaceTexture.detachFromGLContext();
        if (inputTarget.textureId > 0) {
            GlUtils.deleteTexture(inputTarget.textureId);
        }
        inputTarget.textureId = GlUtils.createOesTexture();
        surfaceTexture.attachToGLContext(inputTarget.textureId);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Sizes the buffers behind surface, so canvases locked in drawToSurface match width and
        // height.
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setFrameProvider(FrameProvider frameProvider) {
        this.frameProvider = frameProvider;
    }

    public void setMaxPoolSize(int maxSize) {
        this.maxPoolSize = maxSize;
    }

    public void drawFrame() {
        synchronized (frameLock) {
            long t = System.currentTimeMillis();
            // Example: two canvases posted but one callback seen, so it waits in 5 ms steps until
            // the second arrives or 500 ms pass. With nothing pending it does not wait.
            while (pendingFrames > 0 && availableFrames < pendingFrames && System.currentTimeMillis() - t < 500) {
                try {
                    frameLock.wait(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (availableFrames > 0) {
                // Calls updateTexImage once per posted frame so the queue drains and the texture
                // ends on the newest image. The postfix decrement leaves -1, which the next line
                // resets.
                while (pendingFrames-- > 0) {
                    try {
                        surfaceTexture.updateTexImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If no frame arrived, both counters are kept and the texture keeps its previous
                // image.
                pendingFrames = availableFrames = 0;
            }
        }
        outputTarget.width = width;
        outputTarget.height = height;
        inputTarget.width = width;
        inputTarget.height = height;
        // Passes the latest frame's texture transform to the OES filter so its coordinates follow
        // the buffer's orientation and crop.
        surfaceTexture.getTransformMatrix(transformMatrix);
        oesFilter.setTransformMatrix(transformMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears to transparent black because the filters blend onto what is already there.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        filterChain.render(inputTarget, outputTarget);
    }

    public boolean drawToSurface(Canvas canvas, View contentView, long contentPos) {
        if (frameProvider == null) {
            throw new IllegalArgumentException("must set drawFrameProvider");
        }
        // 从渲染队列中获取画布
        if (Build.VERSION.SDK_INT >= 23) {
            // The canvas argument is replaced by one locked from surface. The hardware canvas is
            // used only from API 23, where lockHardwareCanvas exists.
            canvas = surface.lockHardwareCanvas();
        } else {
            canvas = surface.lockCanvas(null);
        }

        // 清空背景
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), clearPaint);

        synchronized (frameLock) {
            // Counted before drawing, so drawFrame waits for the frame this post will produce.
            pendingFrames++;
        }
        frameProvider.prepareDraw();

        // 在画布上面渲染
        boolean inv = frameProvider.draw(canvas, contentView, contentPos);

        // 释放画布
        surface.unlockCanvasAndPost(canvas);
        return inv;
    }

    public RenderTarget obtainRenderTarget(int width, int height) {
        // Takes from the pool before trimming. Example: with 12 pooled and a maximum of 10, one is
        // taken, leaving 11, and trimPool deletes one more.
        RenderTarget b = renderTargetPool.poll();
        trimPool();
        if (b == null) {
            int framebufferId = GlUtils.createFramebuffer();
            int textureId = GlUtils.createTexture();
            // A new target gets a framebuffer with a texture of the requested size attached.
            GlUtils.allocateTexture(textureId, width, height);
            GlUtils.attachTexture(framebufferId, textureId);
            b = new RenderTarget(this);
            b.framebufferId = framebufferId;
            b.textureId = textureId;
            b.width = width;
            b.height = height;
        } else {
            // A reused target of another size has its texture reallocated, then is cleared to
            // transparent so no earlier image shows through.
            if (b.getWidth() != width || b.getHeight() != height) {
                GlUtils.allocateTexture(b.getTextureId(), width, height);
                b.width = width;
                b.height = height;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, b.framebufferId);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        return b;
    }

    public void recycleRenderTarget(RenderTarget b) {
        if (b == null) {
            return;
        }
        // Returned targets join the tail. If the pool then exceeds maxPoolSize, trimPool deletes
        // the GL objects of the oldest ones at the head.
        renderTargetPool.offer(b);
        trimPool();
    }

    private void trimPool() {
        while (renderTargetPool.size() > maxPoolSize) {
            RenderTarget b = renderTargetPool.poll();
            GlUtils.deleteFramebuffer(b.framebufferId);
            GlUtils.deleteTexture(b.textureId);
        }
    }

    public int getAuxFilterCount() {
        return passThroughChain.getFilterCount();
    }

    public int getOutputWidth() {
        return outputTarget.getWidth();
    }

    public int getOutputHeight() {
        return outputTarget.getHeight();
    }
}
