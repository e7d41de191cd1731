/*
 * Draws one texture through a GpuFilter, flipped vertically and scaled to fit the output size with
 * an optional rotation. The setters record their values at once but queue the filter work. Matrix
 * and viewport updates therefore happen at the start of the next onDrawFrame, after
 * onSurfaceCreated has made the filter. onSurfaceDestroyed drops the filter and any queued work.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.filter.GpuFilter;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.v2.render.RenderLifecycle;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Desc 帧渲染的实现
 */
public class GlRenderer implements RenderLifecycle {

    // 上下翻转的变换矩阵
    private static float[] transformMatrix = MatrixUtils.newMatrix();

    static {
        // Matrix.scaleM and translateM multiply on the right, so a texture y coordinate goes
        // through -(y - 1) = 1 - y. This maps 0 to 1 and 1 to 0, a vertical flip.
        Matrix.scaleM(transformMatrix, 0, 1f, -1f, 1f);
        Matrix.translateM(transformMatrix, 0, 0f, -1f, 0f);
    }

    // 滤镜渲染的纹理
    private int textureId;
    // 输入纹理的宽高
    private int videoWidth;
    private int videoHeight;

    // 渲染大小
    private int width;
    private int height;

    // 滤镜渲染的类
    private GpuFilter filter;

    // 渲染状态任务队列
    private List<Runnable> pendingTasks;

    // 旋转角度
    private int rotation;

    public GlRenderer() {
        pendingTasks = new CopyOnWriteArrayList<>();
        textureId = -1;
        videoWidth = -1;
        videoHeight = -1;
        rotation = 0;
    }

    /**
     * 设置纹理ID
     *
     * @param textureId 纹理ID
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * 设置输入纹理的宽高
     *
     * @param width 纹理宽
     * @param height 纹理高
     */
    public void setSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The work is queued rather than run here because the filter only exists between
        // onSurfaceCreated and onSurfaceDestroyed.
        enqueue(this::onSizeChanged);
    }

    /**
     * 当视频尺寸改变时的处理
     */
    private void onSizeChanged() {
        updateMatrix();
    }

    /**
     * 设置渲染器画面输出宽高
     *
     * @param width 渲染画面的宽
     * @param height 渲染画面的高
     */
    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
        enqueue(() -> setViewport(width, height));
    }

    /**
     * 设置滤镜的输出区域
     *
     * @param width 视频输出宽
     * @param height 视频输出高
     */
    private void setViewport(int width, int height) {
        filter.setOutputSize(width, height);
        updateMatrix();
    }

    /**
     * 设置渲染画面需要旋转的度数
     *
     * @param degree 旋转角度
     */
    public void setRotation(int degree) {
        rotation = degree;
        enqueue(this::onRotationChanged);
    }

    /**
     * 当旋转角度改变时的处理
     */
    private void onRotationChanged() {
        updateMatrix();
    }

    /**
     * 根据输入尺寸、旋转角度和输出尺寸更新滤镜的矩阵
     */
    public void updateMatrix() {
        // Nothing is fitted until an output size larger than zero has been set.
        if (width > 0 && height > 0) {
            float[] mtx = MatrixUtils.newMatrix();
            // At 90 or 270 degrees the input is fitted with its sides swapped; for example, a
            // 1920x1080 texture at rotation 90 is fitted as 1080x1920 into the output.
            MatrixUtils.fitScale(mtx, (rotation % 180 == 0) ? videoWidth : videoHeight,
                    (rotation % 180 == 0) ? videoHeight : videoWidth, width, height);
            filter.setMvpMatrix(mtx);
        }
    }

    /**
     * 执行渲染前的一系列准备操作
     */
    private void runPendingTasks() {
        // The list's iterator is a snapshot, so removing a finished task while iterating is
        // allowed. A task that throws is logged and, since it is not removed, runs again on the
        // next frame.
        Iterator<Runnable> it = pendingTasks.iterator();
        while (it.hasNext()) {
            try {
                Runnable runnable = it.next();
                runnable.run();
                pendingTasks.remove(runnable);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * 将渲染准备放入队列
     *
     * @param runnable 准备任务
     */
    private void enqueue(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        pendingTasks.add(runnable);
    }

    /**
     * GL环境创建的时候调用
     */
    @Override
    public void onSurfaceCreated() {
        filter = new GpuFilter();
        filter.setTextureMatrix(transformMatrix);
    }

    /**
     * 每一帧更新的时候调用
     */
    @Override
    public void onDrawFrame() {
        // Queued tasks run before drawing, so size and rotation changes take effect on this frame.
        runPendingTasks();
        GlUtils.bindFramebuffer(0);
        filter.draw(textureId);
    }

    /**
     * GL环境销毁的时候调用
     */
    @Override
    public void onSurfaceDestroyed() {
        filter.destroy();
        filter = null;
        // Sizes and rotation are kept, but their matrix is only rebuilt once a setter queues new
        // work after the next onSurfaceCreated.
        pendingTasks.clear();
        textureId = -1;
    }
}
