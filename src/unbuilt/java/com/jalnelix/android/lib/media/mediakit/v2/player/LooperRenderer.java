/*
 * Renders frames to one output target on the thread that first attaches it successfully. attach
 * sets up the GL context for the tag and surface, then binds the renderer to that thread and its
 * Looper. init and release then run their GL work inline on that thread, or post it through the
 * handler from any other thread. A failed setup is not retried until the surface or tag changes,
 * and the texture, size and rotation setters pass straight to the GlRenderer the context draws
 * with.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.media.mediakit.v2.render.GlContext;
import com.jalnelix.android.lib.media.mediakit.v2.render.RenderSurface;

import java.util.Objects;

/**
 * @Desc 绑定到调用线程Looper的渲染实现
 */
class LooperRenderer implements FrameRenderer {

    // 渲染的Surface
    private volatile RenderSurface surface;

    // 渲染器标识（渲染目标）
    private volatile Object tag;

    // 是否已经释放
    private volatile boolean released = false;

    // 渲染的线程ID
    private volatile long threadId;

    // Handler
    private Handler handler;

    // gles渲染
    private GlContext eglContext;

    // gles渲染器
    private GlRenderer glRenderer;

    // 上次初始化失败，参数变化前不再重试
    private boolean prepared = false;

    public LooperRenderer() {
        glRenderer = new GlRenderer();
        eglContext = new GlContext();
        eglContext.setRenderer(glRenderer);
    }

    /**
     * 将渲染的线程绑定到LOOPER
     */
    @Override
    public void attach() {
        synchronized (this) {
            // This returns when the renderer is already bound, or when the last setup failed and
            // neither surface nor tag has changed since. After release threadId is 0 again, so a
            // released renderer can be attached anew.
            if (threadId > 0 || prepared) {
                return;
            }

            eglContext.setOutputSurface(tag);
            eglContext.setRenderSurface(surface);

            // 是否直接初始化GLES环境
            if (eglContext.setup()) {
                threadId = Thread.currentThread().getId();
                Looper looper = Looper.myLooper();
                // A thread without a Looper still binds, but then posts from other threads return
                // false and only calls made on the bound thread run.
                if (looper != null) {
                    handler = new Handler(looper);
                }
                released = false;
                prepared = false;
            } else {
                // The failed setup is marked so later attach calls skip it until setSurface or
                // setTag brings a different value.
                prepared = true;
            }
        }
    }

    @Override
    public void setSurface(RenderSurface surface) {
        // Objects.equals treats two nulls as equal, so only a real change clears the failed-setup
        // mark.
        if (!Objects.equals(surface, this.surface)) {
            prepared = false;
        }
        this.surface = surface;
    }

    @Override
    public void setTag(Object tag) {
        if (!Objects.equals(tag, this.tag)) {
            prepared = false;
        }
        this.tag = tag;
    }

    @Override
    public void init() {
        // Nothing is drawn before a successful attach or after release, because post refuses in
        // both cases.
        post(this::initGl);
    }

    /**
     * 在GL线程中更新渲染区域并进行渲染
     */
    private void initGl() {
        // 设置帧的渲染大小
        glRenderer.setFrameSize(eglContext.getWidth(), eglContext.getHeight());

        // LOOPER帧渲染
        eglContext.render();
    }

    @Override
    public void release() {
        synchronized (this) {
            // A renderer that was never attached has no GL state to free, so it is only marked
            // released.
            if (threadId <= 0) {
                released = true;
                return;
            }
        }
        // releaseGl is posted before released is set because post refuses once released is true.
        post(this::releaseGl);
        released = true;
        threadId = 0;
    }

    /**
     * 在GL线程中释放GL对象
     */
    private void releaseGl() {
        eglContext.release();
    }

    /**
     * 获取当前渲染器的标识
     *
     * @return 渲染器标识
     */
    @Override
    public Object getTag() {
        return tag;
    }

    /**
     * 设置渲染的纹理ID
     *
     * @param textureId 纹理ID
     */
    @Override
    public void setTextureId(int textureId) {
        glRenderer.setTextureId(textureId);
    }

    /**
     * 设置视频纹理大小
     *
     * @param width  纹理宽
     * @param height 纹理高
     */
    @Override
    public void setSize(int width, int height) {
        glRenderer.setSize(width, height);
    }

    /**
     * 设置渲染画面大小
     *
     * @param width  视频宽
     * @param height 视频高
     */
    @Override
    public void setFrameSize(int width, int height) {
        glRenderer.setFrameSize(width, height);
    }

    /**
     * 设置渲染的旋转角度
     *
     * @param degree 需要翻转的角度
     */
    @Override
    public void setRotation(int degree) {
        glRenderer.setRotation(degree);
    }

    /**
     * 判断是否是在指定线程上跑
     *
     * @return 是否运行在指定线程上
     */
    private synchronized boolean isOnThread() {
        return Thread.currentThread().getId() == threadId;
    }

    /**
     * 在绑定的LOOPER中做执行操作
     *
     * @param runnable 需要执行的任务
     */
    private boolean post(Runnable runnable) {
        if (runnable == null) {
            return false;
        }
        synchronized (this) {
            if (released || threadId <= 0) {
                return false;
            }
        }

        // On the bound thread the task runs at once; elsewhere it goes through the handler, and
        // the return value tells whether it was queued.
        if (isOnThread()) {
            runnable.run();
            return true;
        } else {
            synchronized (this) {
                if (handler != null) {
                    return handler.post(runnable);
                }
                return false;
            }
        }
    }
}
