/*
 * Runs a dedicated thread with its own Looper, and that thread owns an EGL context and window
 * surface into which camera frames from a SurfaceTexture are drawn. Calls from other threads
 * either post numbered messages (1 surface created, 2 output size, 4 draw, 8 input size) to a
 * RenderHandler on that Looper, or queue Runnables that the handler runs before it handles its
 * next message. A frame is drawn only after a surface is set up, a size is applied and a texture
 * is attached. The draw updates the OES texture, scales its matrix from CameraConfig, draws
 * through GlFrameRenderer, swaps buffers and reports the frame and FPS. After stopRenderThread
 * quits the Looper, run releases all GL resources on the render thread.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.egl.EglCore;
import com.jalnelix.android.lib.media.mediakit.camera.egl.WindowSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机渲染线程
 */
public class CameraRenderer extends Thread {
    /**
     * Every callback is invoked on the render thread: onEglContextReady after GL setup,
     * onFrameRendered after each swap, and onRelease during teardown.
     */
    public interface RenderListener {
        void onEglContextReady(EGLContext context);

        int onProcessFrame(int textureId, int width, int height);

        void onFrameRendered(int textureId, long timestamp);

        void onRelease();
    }

    private EglCore eglCore;
    private RenderHandler handler;
    private Looper looper;
    private RenderListener listener;
    /**
     * Holds what glRenderer.drawFrame returned; it is passed to onFrameRendered as the texture id.
     */
    private int lastResult;
    private final GlFrameRenderer glRenderer;
    /**
     * Callers clear it while a surface or texture is being replaced, and the render thread sets it
     * again once GL state is ready; handleDrawFrame does nothing while it is false.
     */
    private volatile boolean rendering;
    private volatile boolean running;
    /**
     * -1 means no OES texture exists; one is created on the first draw after textureChanged is
     * set.
     */
    private int oesTextureId = -1;
    /**
     * Only bindTexture writes this, and it always leaves it true, so every draw after a texture is
     * attached calls updateTexImage.
     */
    private AtomicBoolean frameAvailable = new AtomicBoolean();
    private CameraConfig config = CameraConfig.getInstance();
    private final float[] texMatrix;
    private volatile boolean looperReady;
    /**
     * Cleared on every size request and set again only when the render thread applies the size, so
     * draws that come in between are skipped.
     */
    private volatile boolean sizeApplied;
    /**
     * Weak, so the SurfaceTexture is not kept alive here; if it is collected, drawing simply
     * stops.
     */
    private WeakReference<SurfaceTexture> textureRef;
    private volatile boolean textureChanged;
    private final FpsCounter fpsCounter;
    private WindowSurface windowSurface;

    public CameraRenderer() {
        super("CameraRenderer");
        this.texMatrix = new float[16];
        this.glRenderer = new GlFrameRenderer();
        this.fpsCounter = new FpsCounter();
        this.rendering = false;
        this.running = false;
        this.sizeApplied = false;
        this.looperReady = false;
    }

    /**
     * Checked and set under the lock so that concurrent callers call start() only once.
     */
    public void startRenderThread() {
        synchronized (this) {
            if (!this.running) {
                start();
                this.running = true;
            }
        }
    }

    /**
     * Flags are cleared first so draw messages already queued return at once; cleanup then happens
     * in run after the Looper exits.
     */
    public void stopRenderThread() {
        this.rendering = false;
        this.sizeApplied = false;
        synchronized (this) {
            stopLooper();
        }
    }

    public void onSurfaceCreated(Surface surface) {
        this.rendering = false;
        // getHandler may block until the render thread has published its Looper.
        Handler handler = getHandler();
        handler.sendMessage(handler.obtainMessage(1, surface));
    }

    public void pauseRendering() {
        this.rendering = false;
    }

    public void onSurfaceChanged(int width, int height) {
        this.sizeApplied = false;
        Handler handler = getHandler();
        handler.sendMessage(handler.obtainMessage(2, width, height));
    }

    public void onInputSizeChanged(int width, int height) {
        this.sizeApplied = false;
        Handler handler = getHandler();
        handler.sendMessage(handler.obtainMessage(8, width, height));
    }

    public void handleInputSizeChanged(int width, int height) {
        this.glRenderer.onInputSizeChanged(width, height);
        this.sizeApplied = true;
    }

    void handleSurfaceChanged(int width, int height) {
        this.glRenderer.onSurfaceChanged(width, height);
        this.sizeApplied = true;
    }

    /**
     * queueTask posts no message, so the attach runs only when the handler next handles a message,
     * such as a requestRender.
     */
    public void setSurfaceTexture(final SurfaceTexture texture) {
        queueEvent(() -> attachTexture(texture));
    }

    private void attachTexture(SurfaceTexture texture) {
        // 绑定新纹理期间暂停渲染
        rendering = false;
        bindTexture(texture);
        rendering = true;
    }

    public void setRenderListener(RenderListener renderListener) {
        listener = renderListener;
    }

    /**
     * Runs on the render thread after the loop ends. It deletes the OES texture, makes the window
     * surface current before releasing it, calls onRelease and drops the listener, and releases
     * the EGL core last.
     */
    void releaseResources() {
        if (oesTextureId != -1) {
            GlUtils.deleteTexture(oesTextureId);
            oesTextureId = -1;
        }
        if (windowSurface != null && windowSurface.hasSurface()) {
            windowSurface.makeCurrent();
            windowSurface.release();
            windowSurface = null;
        }
        if (listener != null) {
            listener.onRelease();
            listener = null;
        }
        if (textureRef != null) {
            textureRef.clear();
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    public void queueEvent(Runnable r) {
        getHandler().queueTask(r);
    }

    /**
     * Posted only while running; each call asks for at most one frame.
     */
    public void requestRender() {
        if (running) {
            getHandler().sendEmptyMessage(4);
        }
    }

    /*package*/
    void handleSurfaceCreated(Surface surface) {
        // An invalid Surface is ignored, leaving any earlier EGL state in place.
        if (!surface.isValid()) {
            return;
        }
        // Any earlier surface and context are torn down first, so a repeated message 1 replaces
        // them instead of stacking a second context.
        releaseEgl();
        eglCore = new EglCore(null, GLContext.FLAG_RECORDABLE);
        windowSurface = new WindowSurface(eglCore, surface, false);
        windowSurface.makeCurrent();
        GLES30.glDisable(GLES30.GL_DITHER);
        GLES30.glClearColor(0f, 0f, 0f, 0f);
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        glRenderer.init();
        if (listener != null) {
            listener.onEglContextReady(eglCore.getEGLContext());
        }
        // Drawing also needs sizeApplied and an attached texture.
        rendering = true;
    }

    /*package*/
    void handleSurfaceCreated(SurfaceTexture surfaceTexture) {
        try {
            // isReleased exists only from API 26; on older versions the texture is assumed live.
            if (Build.VERSION.SDK_INT >= 26 ? surfaceTexture.isReleased() : false) {
                return;
            }
            // 创建一个EGL上下文，关联到后台线程
            // 创建EGLSurface，关联上下文
            releaseEgl();
            eglCore = new EglCore(null, GLContext.FLAG_RECORDABLE);
            windowSurface = new WindowSurface(eglCore, surfaceTexture);
            windowSurface.makeCurrent(); // 在这个线程绑定窗口
            // 初始化GL状态
            GLES30.glDisable(GLES30.GL_DITHER);
            GLES30.glClearColor(0f, 0f, 0f, 0f);
            GLES30.glEnable(GLES30.GL_CULL_FACE);
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            glRenderer.init();
            if (listener != null) {
                listener.onEglContextReady(eglCore.getEGLContext());
            }
            rendering = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every precondition for a draw is checked before the context is made current.
     */
    void handleDrawFrame() {
        if (!rendering || !sizeApplied || windowSurface == null || !looperReady
            || textureRef == null || textureRef.get() == null) {
            return;
        }
        windowSurface.makeCurrent();
        SurfaceTexture texture;
        long timestamp;
        // Uses the same lock as bindTexture, so a texture swap cannot interleave with its update.
        synchronized (this) {
            // 更新到OES纹理并获取变换矩阵
            // 获取当前帧的时间戳
            texture = textureRef.get();
            if (texture == null) {
                return;
            }
            // 更新缓存画面到OES纹理
            updateTexImage(texture);
            timestamp = texture.getTimestamp();
        }
        if (oesTextureId == -1) {
            return;
        }
        // 将纹理传递到底层渲染器
        lastResult = glRenderer.drawFrame(oesTextureId, texMatrix, listener);
        // 显示更新的纹理
        windowSurface.swapBuffers();
        // 报告帧已渲染
        if (listener != null) {
            listener.onFrameRendered(lastResult, timestamp);
        }
        reportFps();
    }

    private void updateTexImage(SurfaceTexture texture) {
        // The old OES texture is deleted and a new one is attached, so the SurfaceTexture always
        // renders into a live texture id.
        if (textureChanged) {// 纹理发生变化
            // 删除旧纹理并附加到新的纹理ID
            if (oesTextureId != -1) {
                GlUtils.deleteTexture(oesTextureId);
            }
            oesTextureId = GlUtils.createOesTexture();
            texture.attachToGLContext(oesTextureId);
            textureChanged = false;
        }
        if (Build.VERSION.SDK_INT >= 26 ? !texture.isReleased() : true) {
            if (frameAvailable.get()) {
                try {
                    // 更新相机OES纹理
                    texture.updateTexImage();
                    texture.getTransformMatrix(texMatrix);
                    // 修正OES纹理变换矩阵
                    int targetWidth = CameraConfig.getInstance().targetWidth;
                    int targetHeight = CameraConfig.getInstance().targetHeight;
                    // Example: with targetWidth 1080, targetHeight 720 and both ratios 1.0,
                    // cropWidth is 720 and the offset is (1080-720)/1080/1/2 ≈ 0.167. The y axis
                    // is then scaled by about 0.833, and x is left unchanged.
                    int cropWidth = (int) (targetHeight / CameraConfig.getInstance().currentAspectRatio);
                    float verticalOffset = (float) (targetWidth - cropWidth) / (float) (targetWidth)
                                           / CameraConfig.getInstance().aspectRatio / 2f;
                    Matrix.scaleM(texMatrix, 0, 1.0f, 1.0f - verticalOffset, 0.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void bindTexture(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable.set(false);
            textureRef = new WeakReference<>(surfaceTexture);
            textureChanged = true;
            frameAvailable.set(true);
        }
    }

    private void releaseEgl() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * The FpsCounter is advanced only while a listener is set, so it does not count frames
     * otherwise.
     */
    private void reportFps() {
        if (config.fpsListener != null) {
            fpsCounter.tick();
            config.fpsListener.onFpsChanged(fpsCounter.getFps());
        }
    }

    /**
     * The Looper is published under the lock with notifyAll to wake threads in awaitLooper.
     * Priority -4 is Android's display priority, which is above default.
     */
    @Override
    public void run() {
        looperReady = false;
        Looper.prepare();
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }
        Process.setThreadPriority(-4);
        looperReady = true;
        Looper.loop();// 启动后台消息循环，退出前不会返回
        // Looper已退出，不会再收到新的消息
        // 清除未执行的任务
        RenderHandler handler = getHandler();
        handler.clearPendingTasks();
        handler.removeCallbacksAndMessages(null);
        releaseResources();
        running = false;
    }

    /**
     * Returns null if the thread was never started or has ended; otherwise it waits until run sets
     * the looper, and interrupts are ignored.
     */
    private Looper awaitLooper() {
        if (!isAlive()) {
            return null;
        }
        synchronized (this) {
            while (isAlive() && looper == null) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return looper;
    }

    /**
     * Created once on first use and bound to the render thread's Looper.
     */
    private RenderHandler getHandler() {
        if (handler == null) {
            this.handler = new RenderHandler(awaitLooper(), this);
        }
        return handler;
    }

    /**
     * Returns whether a looper was found. quitSafely still delivers messages that are already due
     * before the loop ends.
     */
    private boolean stopLooper() {
        running = false;
        looperReady = false;
        Looper looper = awaitLooper();
        if (looper != null) {
            looper.quitSafely();
            return true;
        }
        return false;
    }
}
