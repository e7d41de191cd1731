package com.jalnelix.android.lib.media.mediakit.v2.player;

import com.jalnelix.android.lib.media.mediakit.v2.render.RenderSurface;

/**
 * @Desc 帧渲染器
 */
public interface FrameRenderer {

    /**
     * 设置渲染的纹理ID
     *
     * @param textureId 纹理ID
     */
    void setTextureId(int textureId);

    /**
     * 设置纹理输入大小
     *
     * @param width 纹理宽
     * @param height 纹理高
     */
    void setSize(int width, int height);

    /**
     * 设置帧渲染区域的大小
     *
     * @param width 渲染纹理宽
     * @param height 渲染纹理高
     */
    void setFrameSize(int width, int height);

    /**
     * 设置渲染画面旋转的度数
     *
     * @param degree 需要旋转的角度：例如90
     */
    void setRotation(int degree);

    /**
     * 设置渲染的Surface
     *
     * @param surface  渲染的Surface
     */
    void setSurface(RenderSurface surface);

    /**
     * 初始化GL环境并绑定到当前线程的Looper
     */
    void attach();

    /**
     * 设置渲染器的标识
     *
     * @param tag 渲染器标识
     */
    void setTag(Object tag);

    /**
     * 在绑定的线程中更新渲染区域并进行渲染
     */
    void init();

    /**
     * 释放渲染器的GL环境，渲染器释放后，不能在继续使用
     */
    void release();

    /**
     * 获取当前渲染器的标识
     *
     * @return tag 渲染器标识
     */
    Object getTag();
}
