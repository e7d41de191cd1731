package com.jalnelix.android.lib.media.mediakit.v2.codec;

/**
 * 功能描述：{@link android.media.MediaCodec}视频编解码器。
 */
public interface VideoCodec extends Codec {

    /**
     * 获取解码出来的视频宽度。
     * @return 宽度
     */
    int getWidth();

    /**
     * 获取解码出来的视频高度。
     * @return 高度
     */
    int getHeight();

    /**
     * 获取图像宽度应该按照一个固定的值进行对齐处理。
     * @return 宽度对齐值
     */
    int getWidthAlignment();

    /**
     * 获取图像高度应该按照一个固定的值进行对齐处理。
     * @return 高度对齐值
     */
    int getHeightAlignment();

    /**
     * 测试是否支持指定尺寸。
     * @param width 目标宽度
     * @param height 目标高度
     * @return true 支持，false不支持
     */
    boolean isSizeSupported(int width, int height);

    /**
     * 获取对齐的高度。
     * @param height 高度
     * @return 实际高度
     */
    int getAlignHeight(int height);

    /**
     * 获取对齐的宽度。
     * @param width 宽度
     * @return 实际宽度
     */
    int getAlignWidth(int width);

    /**
     * 获取支持的最大高度。
     * @return 高度
     */
    int getMaxHeight();

    /**
     * 获取支持的最大宽度。
     * @return 宽度
     */
    int getMaxWidth();

    /**
     * 获取支持的最小高度。
     * @return 高度
     */
    int getMinHeight();

    /**
     * 获取支持的最小宽度。
     * @return 宽度
     */
    int getMinWidth();
}
