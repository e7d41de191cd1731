package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;

/**
 * @description: 渲染步骤
 * T extends MediaItem 范型继承MediaItem
 * F extends RecyclableFrame F继承RecyclableFrame
 */
abstract class RenderStep<T extends MediaItem, F extends RecyclableFrame, R extends FrameProvider<F>> {
    protected final Timeline context;
    protected final T item;
    protected final R renderer;
    // 是否已经释放了
    private boolean released = false;
    //构造渲染步骤
    public RenderStep(Timeline context, T item, R factory) {
        this.context = context;
        this.item = item;
        this.renderer = factory;
    }

    //抽象方法，创建帧
    protected abstract F createFrame(int timeMs);

    //获取帧，传入时间基准
    public final F getFrame(int timeMs) {
        // Times outside 0..position, both ends included, give null without calling createFrame.
        final int duration = item.getPosition();
        if (timeMs < 0 || timeMs > duration)
            return null;
        return createFrame(timeMs);
    }

    //判断是否释放
    public final void release() {
        // The flag is set before onRelease, so a nested release call made during onRelease does not
        // run it again.
        if (!released) {
            released = true;
            onRelease();
        }
    }

    //抽象方法，首次释放时调用
    protected abstract void onRelease();
}
