/*
 * Keeps one shared root GLContext per process and builds surface handlers around it, each on its
 * own HandlerThread with a GLContext made from that root. A handler adds its context and itself to
 * the current shared lists and queues a make-current message first. After that it runs submitted
 * Runnables, frame swaps and its own release in order on its looper thread. EGLSurfaceTexture puts
 * a SurfaceTexture over an OES texture made on a buffer-surface thread and tears itself down when
 * that handler releases. release() on the singleton asks every handler to release and starts fresh
 * lists, so the next surface request makes a new root context.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.BufferSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLContext;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.GLSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.gles.WindowSurface;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class GpuSurface {

    /**
     * Fixed texture-coordinate matrices returned by EGLSurfaceTexture.getTransformMatrix, one per
     * rotation.
     */
    private static final float[] TEXTURE_MATRIX_0 = MatrixUtils.newMatrix();
    private static final float[] TEXTURE_MATRIX_90 = MatrixUtils.newMatrix();
    private static final float[] TEXTURE_MATRIX_180 = MatrixUtils.newMatrix();
    private static final float[] TEXTURE_MATRIX_270 = MatrixUtils.newMatrix();

    static {
        Matrix.scaleM(TEXTURE_MATRIX_0, 0, 1f, -1f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_0, 0, 0f, -1f, 0f);

        Matrix.scaleM(TEXTURE_MATRIX_90, 0, 1f, -1f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_90, 0, 0f, -1f, 0f);
        Matrix.rotateM(TEXTURE_MATRIX_90, 0, 90f, 0f, 0f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_90, 0, 0f, -1f, 0f);

        Matrix.scaleM(TEXTURE_MATRIX_180, 0, 1f, -1f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_180, 0, 0f, -1f, 0f);
        Matrix.rotateM(TEXTURE_MATRIX_180, 0, 180f, 0f, 0f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_180, 0, -1f, -1f, 0f);

        Matrix.scaleM(TEXTURE_MATRIX_270, 0, 1f, -1f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_270, 0, 0f, -1f, 0f);
        Matrix.rotateM(TEXTURE_MATRIX_270, 0, 270f, 0f, 0f, 1f);
        Matrix.translateM(TEXTURE_MATRIX_270, 0, -1f, 0f, 0f);
    }

    private static volatile GpuSurface instance;

    /**
     * Double-checked lazy creation; the volatile field makes the built instance visible to threads
     * that skip the lock.
     */
    public static GpuSurface getDefault() {
        if (instance == null) {
            synchronized (GpuSurface.class) {
                if (instance == null) {
                    instance = new GpuSurface();
                }
            }
        }
        return instance;
    }

    /**
     * Root context that every new surface context is built from; null until init() runs and null
     * again after release().
     */
    private GLContext glContext = null;

    /**
     * Current registries of live handlers and of contexts still to free. release() swaps in new
     * lists, while existing handlers keep the lists they were built with.
     */
    private List<SurfaceHandler> surfaceHandlerList = new CopyOnWriteArrayList<>();
    private List<GLContext> contexts = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that concurrent first callers create only one root context.
     */
    private synchronized void init() {
        if (glContext != null) {
            return;
        }
        glContext = new GLContext();
    }

    /**
     * The thread name carries the handler count at call time, so names can repeat once handlers
     * are removed. getLooper() blocks until the started thread has prepared its looper. The thread
     * ends only when a release message quits this looper.
     */
    private Looper createLooper(String name) {
        HandlerThread handlerThread = new HandlerThread(name + surfaceHandlerList.size());
        handlerThread.start();
        return handlerThread.getLooper();
    }

    /**
     * Blocks the caller for up to 5 s while a new buffer-surface thread creates an OES texture and
     * wraps it. It returns null on timeout, because the exception below is caught and only logged.
     * On timeout the buffer surface is released here; otherwise EGLSurfaceTexture.release()
     * releases it.
     */
    public EGLSurfaceTexture newSurfaceTexture() {

        init();

        final Object object = new Object();

        final AtomicInteger textureId = new AtomicInteger();
        final AtomicReference<EGLSurfaceTexture> surfaceTexture = new AtomicReference<>();

        final EGLBufferSurface bufferSurface = newBufferSurface();
        // Runs on the new thread after its make-current message, so the texture is created in that
        // thread's context.
        bufferSurface.execute(() -> {
            textureId.set(GlUtils.createOesTexture());
            surfaceTexture.set(new EGLSurfaceTexture(textureId.get(), bufferSurface));
            synchronized (object) {
                object.notifyAll();
            }
        });

        // The worker sets the result before it takes this lock, so if it finished first the null
        // check skips the wait and no notification is lost.
        synchronized (object) {
            try {
                if (surfaceTexture.get() == null) {
                    object.wait(5000);
                }
                if (surfaceTexture.get() == null) {
                    throw new RuntimeException("surface texture create fail");
                }
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
        final EGLSurfaceTexture result = surfaceTexture.get();
        if (result == null) {
            bufferSurface.release();
        }
        return result;
    }

    /**
     * Creates a plain texture on a short-lived buffer-surface thread and waits up to 5 s for its
     * id. The id stays -1 if none arrives, because the timeout exception is only logged.
     */
    public int newTextureId() {
        init();

        final Object object = new Object();

        final AtomicInteger textureId = new AtomicInteger(-1);

        final EGLBufferSurface bufferSurface = newBufferSurface();
        bufferSurface.execute(() -> {
            textureId.set(GlUtils.createTexture());
            synchronized (object) {
                object.notifyAll();
            }
        });
        // Queued after the execute message, so on the looper the texture is created before the
        // surface and its context are released.
        bufferSurface.release();

        synchronized (object) {
            try {
                if (textureId.get() < 0) {
                    object.wait(5000);
                }
                if (textureId.get() < 0) {
                    throw new RuntimeException("surface texture create fail");
                }
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
        return textureId.get();
    }


    /**
     * Same as the three-argument form with record set to false.
     */
    public synchronized EGLWindowSurface newWindowSurface(Object surface, boolean releaseSurface) {
        return newWindowSurface(surface, releaseSurface, false);
    }

    /**
     * Each call starts a new looper thread and a context derived from the root; that thread runs
     * until release() is handled.
     */
    public synchronized EGLWindowSurface newWindowSurface(Object surface, boolean releaseSurface, boolean record) {

        init();

        Looper looper = createLooper("ScreenSurfaceThread");

        return new EGLWindowSurface(looper, surface, releaseSurface, record);
    }

    /**
     * width and height go to the BufferSurface; the no-argument form uses 1 by 1.
     */
    public synchronized EGLBufferSurface newBufferSurface(int width, int height) {

        init();

        Looper looper = createLooper("BufferSurfaceThread");

        return new EGLBufferSurface(looper, width, height);
    }

    public synchronized EGLBufferSurface newBufferSurface() {

        init();

        Looper looper = createLooper("BufferSurfaceThread");

        return new EGLBufferSurface(looper);
    }

    /**
     * Moves the root context into the registry so it is freed with the others, then asks each
     * handler to release with context cleanup. The contexts are freed here only when no handler is
     * registered. Otherwise the last handler to finish releasing frees them on its own thread. The
     * fields are then reset, so a later call builds a new root and new lists.
     */
    public synchronized void release() {
        if (glContext != null) {
            contexts.add(glContext);
        }
        Iterator<SurfaceHandler> iterator = surfaceHandlerList.iterator();
        while (iterator.hasNext()) {
            SurfaceHandler handler = iterator.next();
            handler.releaseContext();
        }
        if (surfaceHandlerList.isEmpty()) {
            for (GLContext context : contexts) {
                if (contexts.remove(context)) {
                    context.release();
                }
            }
        }
        surfaceHandlerList = new CopyOnWriteArrayList<>();
        contexts = new CopyOnWriteArrayList<>();
        glContext = null;
    }

    /**
     * Called on the handler's looper thread during release, before the surface and its context are
     * released.
     */
    public interface OnReleaseCallBack<T extends SurfaceHandler> {
        void onRelease(T surfaceHandler);
    }

    /**
     * Receives exceptions caught in handleMessage, after they have been logged.
     */
    public interface OnErrorCallBack {
        void onError(Exception e);
    }

    /**
     * Handler bound to one GL surface on its own looper thread; the O parameter lets release
     * callbacks receive the concrete subclass type.
     */
    public class SurfaceHandler<T extends GLSurface, O extends SurfaceHandler<T, O>> extends Handler {

        private static final int MESSAGE_MAKE_CURRENT = 1;
        private static final int MESSAGE_RENDER_FRAME = 2;
        private static final int MESSAGE_POST_FRAME = 3;
        private static final int MESSAGE_RELEASE_SURFACE = 4;

        private static final int ARG_RELEASE_CONTEXT = 1;

        private final T glSurface;

        private final List<GLContext> innerContexts;

        private final List<SurfaceHandler> innerSurfaceHandlerList;

        private final List<OnReleaseCallBack<O>> releaseCallBacks = new ArrayList<>();

        private final List<OnErrorCallBack> onErrorCallBacks = new CopyOnWriteArrayList<>();

        SurfaceHandler(Looper looper, final T glSurface) {
            super(looper);

            this.glSurface = glSurface;

            // Captures the lists active now, so after GpuSurface.release() replaces them this
            // handler still deregisters from, and frees contexts in, the lists it joined.
            this.innerContexts = contexts;
            this.innerSurfaceHandlerList = surfaceHandlerList;

            innerContexts.add(glSurface.getContext());

            innerSurfaceHandlerList.add(this);

            // Queued first, so every later message on this looper runs with the surface current.
            makeCurrent();

        }

        public T getGLSurface() {
            return glSurface;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Set on each message because the looper thread starts at default priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

                if (msg.what == MESSAGE_MAKE_CURRENT) {
                    glSurface.makeCurrent();
                } else if (msg.what == MESSAGE_RENDER_FRAME) {
                    final Runnable runnable = (Runnable) msg.obj;
                    if (runnable != null) {
                        runnable.run();
                    }
                } else if (msg.what == MESSAGE_POST_FRAME) {
                    // Unboxes the Long set by postFrame; on this thread postFrame then swaps
                    // directly instead of queueing again.
                    long pts = (Long) msg.obj;
                    postFrame(pts);
                } else if (msg.what == MESSAGE_RELEASE_SURFACE) {
                    // Order matters: release callbacks first (they delete textures owned by this
                    // surface), then the surface and its context, then deregistration. The looper
                    // quits last, so later messages are never handled.
                    onRelease();
                    glSurface.release();
                    if (innerContexts.remove(glSurface.getContext())) {
                        glSurface.getContext().release();
                    }
                    innerSurfaceHandlerList.remove(this);
                    // Each surface frees its own context. The remaining contexts are freed only on
                    // the releaseContext path, and only once no handler remains in this list.
                    if (msg.arg1 == ARG_RELEASE_CONTEXT) {
                        if (innerSurfaceHandlerList.size() == 0) {
                            for (GLContext context : innerContexts) {
                                if (innerContexts.remove(context)) {
                                    context.release();
                                }
                            }
                        }
                    }
                    getLooper().quit();
                }
            } catch (Exception e) {
                LogUtils.error(e);
                for (OnErrorCallBack onErrorCallBack : onErrorCallBacks) {
                    onErrorCallBack.onError(e);
                }
            }
        }

        private void makeCurrent() {
            final Message message = Message.obtain();
            message.what = MESSAGE_MAKE_CURRENT;
            sendMessage(message);
        }

        /**
         * Runnables run one at a time, in send order, on the looper thread; a null runnable is
         * skipped.
         */
        public void execute(Runnable runnable) {
            final Message message = Message.obtain();
            message.what = MESSAGE_RENDER_FRAME;
            message.obj = runnable;
            sendMessage(message);
        }

        /**
         * On the looper thread it presents at once; from any other thread it queues itself. A
         * negative pts swaps without a timestamp; otherwise pts is multiplied by 1000, so 33000
         * becomes 33000000.
         */
        public void postFrame(long pts) {
            if (Looper.myLooper() == getLooper()) {
                // only window surfaces present frames; buffer surfaces ignore this
                if (glSurface instanceof WindowSurface) {
                    if (pts >= 0) {
                        glSurface.setPresentationTime(pts * 1000L);
                    }
                    glSurface.swapBuffers();
                }
            } else {
                final Message message = Message.obtain();
                message.what = MESSAGE_POST_FRAME;
                message.obj = pts;
                sendMessage(message);
            }
        }

        /**
         * Asynchronous: the surface, its context and its thread are freed when the message is
         * handled, after any messages already queued.
         */
        public void release() {
            final Message message = Message.obtain();
            message.what = MESSAGE_RELEASE_SURFACE;
            sendMessage(message);
        }

        /**
         * Used only by GpuSurface.release(); the flag lets the last handler free the remaining
         * contexts.
         */
        private void releaseContext() {
            final Message message = Message.obtain();
            message.what = MESSAGE_RELEASE_SURFACE;
            message.arg1 = ARG_RELEASE_CONTEXT;
            sendMessage(message);
        }

        /**
         * Passes this handler to each callback in the order they were added.
         */
        public final void onRelease() {
            for (OnReleaseCallBack releaseCallBack : releaseCallBacks) {
                releaseCallBack.onRelease(this);
            }
        }

        public void addReleaseCallBack(OnReleaseCallBack<O> releaseCallBack) {
            ListUtils.add(releaseCallBacks, releaseCallBack);
        }

        public void addErrorCallBack(OnErrorCallBack onErrorCallBacks) {
            ListUtils.add(this.onErrorCallBacks, onErrorCallBacks);
        }
    }

    public class EGLWindowSurface extends SurfaceHandler<WindowSurface, EGLWindowSurface> {

        private Object surface;

        private EGLWindowSurface(Looper looper, Object surface, boolean releaseSurface, boolean record) {
            // The record flag selects FLAG_RECORDABLE or 0 as the second GLContext argument.
            super(looper, new WindowSurface(new GLContext(glContext, record ? GLContext.FLAG_RECORDABLE : 0), surface, releaseSurface));
            this.surface = surface;
        }

        public Object getSurface() {
            return surface;
        }

        /**
         * Two handlers that wrap the same surface object are equal, whatever their threads or
         * contexts.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EGLWindowSurface that = (EGLWindowSurface) o;
            return Objects.equals(surface, that.surface);
        }

        @Override
        public int hashCode() {
            return Objects.hash(surface);
        }
    }

    public class EGLBufferSurface extends SurfaceHandler<BufferSurface, EGLBufferSurface> {

        /**
         * Defaults to a 1 by 1 buffer.
         */
        EGLBufferSurface(Looper looper) {
            this(looper, 1, 1);
        }

        public EGLBufferSurface(Looper looper, int width, int height) {
            super(looper, new BufferSurface(new GLContext(glContext, 0), width, height));
        }
    }

    /**
     * SurfaceTexture whose texture lives in a buffer-surface handler's context; its teardown runs
     * on that handler's thread.
     */
    public class EGLSurfaceTexture extends SurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {

        private final Object frameSyncObject = new Object();
        private final SurfaceHandler surfaceHandler;
        /**
         * rotation selects the matrix in getTransformMatrix; only 90, 180 and 270 differ, and any
         * other value acts as 0.
         */
        private int textureId, rotation = 0;
        /**
         * Guarded by frameSyncObject; set by onFrameAvailable and consumed by awaitFrame.
         */
        private boolean frameAvailable;
        private Surface surface;

        private EGLSurfaceTexture(int texName, SurfaceHandler surfaceHandler) {
            super(texName);
            setOnFrameAvailableListener(this);
            textureId = texName;
            surface = new Surface(this);
            this.surfaceHandler = surfaceHandler;
            // Runs during the handler's release, before its surface and context are released, so
            // the texture is deleted while its context is still current.
            surfaceHandler.addReleaseCallBack(new OnReleaseCallBack() {
                @Override
                public void onRelease(SurfaceHandler surface) {
                    EGLSurfaceTexture.super.release();
                    EGLSurfaceTexture.this.surface.release();
                    GlUtils.deleteTexture(textureId);
                }
            });
        }

        @Override
        public void release() {
            // Drops the listener first so that no frame wakes waiters after teardown starts. The
            // SurfaceTexture itself is released later, on the handler thread, by the callback
            // registered in the constructor.
            setOnFrameAvailableListener(null);
            surfaceHandler.release();
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public int getTextureId() {
            return textureId;
        }

        public Surface getSurface() {
            return surface;
        }

        /**
         * Waits in 2.5 s slices until a frame arrives, so it can block indefinitely if none does;
         * interrupts are logged and the wait goes on. Clearing the flag means each call consumes
         * one frame.
         */
        public void awaitFrame() {
            synchronized (frameSyncObject) {
                while (!frameAvailable) {
                    try {
                        frameSyncObject.wait(2500);
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                }
                frameAvailable = false;
            }
        }

        @Override
        public void getTransformMatrix(float[] mtx) {
            if (mtx == null) {
                return;
            }
            float[] textureMatrix = TEXTURE_MATRIX_0;
            if (rotation == 90) {
                textureMatrix = TEXTURE_MATRIX_90;
            } else if (rotation == 180) {
                textureMatrix = TEXTURE_MATRIX_180;
            } else if (rotation == 270) {
                textureMatrix = TEXTURE_MATRIX_270;
            }
            System.arraycopy(textureMatrix, 0, mtx, 0, mtx.length);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (frameSyncObject) {
                frameAvailable = true;
                try {
                    surfaceTexture.updateTexImage();
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                frameSyncObject.notifyAll();
            }
        }
    }
}
