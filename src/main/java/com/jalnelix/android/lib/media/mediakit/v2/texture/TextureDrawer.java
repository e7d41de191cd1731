package com.jalnelix.android.lib.media.mediakit.v2.texture;

import android.net.Uri;

/**
 * desc : 纹理绘制，默认绘制的纹理为
 * {@link android.opengl.GLES20#GL_TEXTURE0} <br/>
 * 必须按照以下顺序进行绘制 <br/>
 * 1.setPositionCoordinates()， <br/>
 * 2.setPositionMatrix()， <br/>
 * 3.setTextureMatrix()， <br/>
 * 4.setViewPort()， <br/>
 * 5.setTextureId()， <br/>
 * 6.setTextureSize() <br/>
 * 7.draw()  <br/>
 * 8.release() <br/>
 * <p>
 */
public interface TextureDrawer {
    /**
     * 设置顶点着色器
     *
     * @param vertexShader 必要，添加 precision信息
     */
    void setVertexShader(String vertexShader);

    /**
     * 设置顶点着色器，从文件动态读取
     *
     * @param uri
     */
    void setVertexShader(Uri uri);

    /**
     * 设置片元着色器
     *
     * @param fragmentShader 必要，添加 precision 信息
     */
    void setFragmentShader(String fragmentShader);

    /**
     * 设置片元着色器，动态从文件读取
     *
     * @param uri
     */
    void setFragmentShader(Uri uri);

    /**
     * 设置纹理旋转、缩放、移动矩阵
     *
     * @param textureMatrix MatrixUtils.MATRIX_NONE
     */
    void setTextureMatrix(float[] textureMatrix);

    /**
     * 获取纹理矩阵
     *
     * @param textureMatrix 绘制矩阵
     */
    void getTextureMatrix(float[] textureMatrix);

    /**
     * 设置纹理尺寸，用于精准确定绘制视频的宽、高
     *
     * @param width  纹理宽度
     * @param height 纹理高度
     */
    void setTextureSize(int width, int height);

    /**
     * 顶点坐标，类似OpenGL坐标，左下角-1,-1右上角1,1
     *
     * @param positionCoordinates POSITION_COORDINATES
     */
    void setPositionCoordinates(float[] positionCoordinates);

    /**
     * 绘制背景色
     *
     * @param backgroundColor
     */
    void setBackgroundColor(int backgroundColor);

    /**
     * 获取
     *
     * @return 背景色
     */
    int getBackgroundColor();

    /**
     * 传入纹理ID
     *
     * @param textureId 绘制纹理ID
     */
    void setTextureId(int textureId);

    /**
     * 设置绘制视口位置信息，只在宽度、高度发生变化时，
     * 重新计算纹理坐标; <p/>
     * 保持纹理宽高比并居中裁剪 <br/>
     *
     * @param x      绘制位置 x
     * @param y      绘制位置 y
     * @param width  绘制宽度
     * @param height 绘制高度
     */
    void setViewPort(int x, int y, int width, int height);

    /**
     * 顶点坐标矩阵，很多时候等同于{@link #setPositionCoordinates(float[])} ,
     * 如果存在{@link #setPositionCoordinates(float[])}不能满足的情况则使用
     *
     * @param positionMatrix MatrixUtils.MATRIX_NONE
     */
    void setPositionMatrix(float[] positionMatrix);

    /**
     * 裁剪纹理
     *
     * @param clipTexture true 如果顶点坐标为矩形，则多余部分裁剪
     */
    void setClipTexture(boolean clipTexture);

    /**
     * 进行纹理绘制
     *
     * @return 绘制后的纹理ID
     */
    int draw();

    /**
     * 添加任务，在下一次绘制时执行
     */
    void runOnDraw(Runnable runnable);

    /**
     * Frees GL resources and drops pending tasks without running them. In BaseTextureDrawer the
     * drawer is then reset to its defaults and can be used again, but the texture id, the viewport
     * and any custom shaders must be set again.
     */
    void release();

}
