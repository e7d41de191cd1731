package com.jalnelix.android.lib.media.mediakit.v2.data;

/**
 * <p>
 * 渲染层比例相关信息
 * </p>
 */
public class TextureRatio {

    private int width, height;
    private float aspectRatio = 1.0f;

    public TextureRatio() {
    }

    /**
     * 构造函数
     *
     * @param aspectRatio 可以直接传入比例
     */
    public TextureRatio(float aspectRatio) {
        width = 0;
        height = 0;
        this.aspectRatio = aspectRatio;
    }

    /**
     * 构造函数
     *
     * @param width  宽
     * @param height 高
     */
    public TextureRatio(int width, int height) {
        this.width = width;
        this.height = height;
        // The ratio is height over width, so 1920 by 1080 gives 0.5625. A zero width yields
        // infinity or NaN rather than an exception.
        this.aspectRatio = height * 1.0f / width;
    }

    /**
     * 获取比例
     *
     * @return 高宽比
     */
    public float getAspectRatio() {
        return aspectRatio;
    }
}
