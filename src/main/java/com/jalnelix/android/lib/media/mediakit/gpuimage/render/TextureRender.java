/*
 * Declares the contract for a GL texture renderer, in three groups. The first sets up the render:
 * viewport size, vertex and texture coordinates, shader sources given as strings, files or asset
 * paths, and texture and position matrices. The second is a set of lifecycle hooks: viewport
 * config and change, pre-draw, draw, post-draw, clear, draw-over and release. The third covers
 * per-render GL steps: compiling against a program id, binding the input texture and reporting the
 * texture unit used. draw takes a texture id and returns an int.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.content.Context;

import java.io.File;

public interface TextureRender {

    void setViewPortSize(int width, int height);

    void setPositionCoordinates(float[] floats);

    void setTextureCoordinates(float[] floats);

    int draw(int txtId);


    Context getContext();


    /******************TextureRender生命周期 ***********************/
    /**
     * onCreate事件
     */
    void onViewPortConfig();


    /**
     * Passes the new viewport width and height; getWidth and getHeight are the matching getters.
     */
    void onViewPortChange(int width, int height);

    /**
     * 在 Render 绘制前进行一些初始化
     */
    void onDrawPre();

    /**
     * 通过 Render 进行绘制
     */
    void onDraw();

    /**
     * 在 Render 绘制后进行一些清理
     */
    void onDrawPost();

    /**
     * 释放 Render 的所有资源, 当该 Render 即将被弃用时
     * 这里是释放所用资源的全能方式
     */
    void release();

    /******************OpenGL通用接口***********************/
    /**
     * 在 Render 将绘制在屏幕时（或者离屏绘制的 FBO 的时）对 OpenGL 状态进行一些设置
     */
    void onClearDraw();

    void onDrawOver();

    /******************OpenGL接口***********************/
    // 编译shader
    void onCompileShader(int programId);

    // 绑定纹理
    void onBindTextureId();

    // 输出绑定纹理单元
    int onBindTextureUnit();

    void setVertexShader(String vertexShader);

    void setFragmentShader(String fragmentShader);

    void setVertexShader(File vertexShader);

    void setFragmentShader(File fragmentShader);

    void setVertexShaderAssetPath(String vertexShader);

    void setFragmentShaderAssetPath(String fragmentShader);

    void getTextureMatrix(float[] texMtx);

    void setTextureMatrix(float[] texMtx);

    void getPositionMatrix(float[] mvpMatrix);

    void setPositionMatrix(float[] mvpMatrix);

    /**
     * Takes a Runnable task; when it runs is left to the implementation.
     */
    void runOnDraw(Runnable task);

    void cleanTexture();

    int getWidth();

    int getHeight();

    int getBindTextureId();

    /**
     * 是否有利用viewport
     *
     * @return false不利用 true利用
     */
    boolean hasViewPort();
}
