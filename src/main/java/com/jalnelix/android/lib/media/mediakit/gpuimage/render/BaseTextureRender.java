/*
 * Draws one input texture onto a four-vertex quad that fills the viewport, using a shader program
 * that is created and compiled lazily inside draw. Shader text can be set from any thread: setters
 * store it in atomics and raise a change flag, and the next draw recompiles. File and asset loads
 * are posted to compileQueue, which draw runs before creating or compiling the program. Tasks
 * added through runOnDraw run once per draw, after the clear and before the quad is drawn.
 * Subclasses extend the per-frame hooks, onCompileShader for extra uniform locations and onDraw
 * for extra uniform values, calling super first.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.util.IoExecutor;
import com.jalnelix.android.lib.media.mediakit.v2.data.RunQueue;

import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base texture render
 * 默认是普通的图像绘制流程，没有经过任何其它效果处理.
 * <p>
 * 释放流程：
 *      1：清空 drawList 与脚本编译队列
 *      2：{@link #cleanTexture} 释放着色器程序
 *      3：{@link #setTextureCoordinates} 重新指定纹理坐标集
 *      4：{@link #setPositionCoordinates} 重新指定图像坐标集
 *      5：最后回归默认的变换矩阵.
 *
 * Texture 渲染的顶点为 4 个
 */
public class BaseTextureRender implements TextureRender {
    // 坐标数组的长度：(x,y) 是 2 个长度，那么 4 个坐标会有 8 个元素
    public static final int COORDINATE_LENGTH = 8;
    // 顶点长度：x,y
    public static final int VERTEX_LENGTH = 2;
    // 矩阵的长度：4x4
    public static final int MATRIX_LENGTH = 16;
    // 顶点尺寸：4 个
    public static final int VERTEX_SIZE = 4;
    // 默认的纹理坐标系：左下角为 (0,0)，右上角为 (1,1)
    private static final float[] TEXTURE_COORDINATES = new float[]{0, 0, 1, 0, 0, 1, 1, 1};
    // 默认的图像绘制坐标系：中心点为 (0,0)，左下角为 (-1,-1)，右上角为 (1,1)
    public static final float[] POSITION_COORDINATES = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};

    /**
     * Samples inputImageTexture at the interpolated coordinate and writes the color unchanged. The
     * names here must match the lookups in onCompileShader.
     */
    public static final String DEFAULT_FRAGMENT_SHADER_CODE =
            "precision mediump float;\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    gl_FragColor = textureColor;\n" +
                    "}";

    /**
     * u_matrix transforms each vertex position and t_matrix transforms each texture coordinate.
     * Only the xy of the transformed coordinate is passed to the fragment stage.
     */
    private static final String DEFAULT_VERTEX_SHADER_CODE =
            "precision mediump float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform mat4 u_matrix;\n" +
                    "uniform mat4 t_matrix;\n" +
                    "\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = u_matrix*position;\n" +
                    "    textureCoordinate = (t_matrix * inputTextureCoordinate).xy;\n" +
                    "}";
    /**
     * Path of the last loaded shader source. A repeated load of the same path is skipped, even if
     * the file has changed since. cleanTexture clears both paths.
     */
    private String fragmentShaderPath, vertexShaderPath;
    protected TextureProgram textureProgram;

    /**
     * Attribute and uniform locations stay -1 until onCompileShader fills them from the compiled
     * program. GL also returns -1 for a name the program does not use.
     */
    protected int positionLocation = -1;
    protected int textureLocation = -1;
    protected int textureUniform = -1;
    protected int positionMatrixUniform = -1;
    protected int textureMatrixUniform = -1;
    /**
     * Set on every draw call; release sets it back to -1.
     */
    protected int textureId = -1;

    /**
     * Sources start as the default shaders. shaderChangeAtomic is the dirty flag that
     * compileShader checks and clears on the draw thread.
     */
    private AtomicReference<String> vertexShaderAtomic = new AtomicReference<>(DEFAULT_VERTEX_SHADER_CODE);
    private AtomicReference<String> fragmentShaderAtomic = new AtomicReference<>(DEFAULT_FRAGMENT_SHADER_CODE);
    private AtomicBoolean shaderChangeAtomic = new AtomicBoolean(false);

    // 视口尺寸
    private int width = 0;
    private int height = 0;

    /**
     * Each buffer holds 8 floats, x,y for 4 vertices, in the order bottom-left, bottom-right,
     * top-left, top-right. GL_TRIANGLE_STRIP turns that order into two triangles covering the
     * quad.
     */
    protected FloatBuffer textureLocationBuffer; // 纹理坐标
    protected FloatBuffer positionLocationBuffer; // 顶点坐标

    /**
     * The setters copy values into these arrays, so a caller's array is never kept. release resets
     * both to identity.
     */
    protected float[] positionMatrix = MatrixUtils.newMatrix();
    protected float[] textureMatrix = MatrixUtils.newMatrix();

    /**
     * Copy-on-write so runOnDraw can add tasks from another thread while draw iterates.
     */
    private List<Runnable> drawList = new CopyOnWriteArrayList<>();
    private RunQueue compileQueue = new RunQueue();

    /**
     * Buffers are allocated once and refilled by the coordinate setters; the constructor loads the
     * default full-quad values.
     */
    public BaseTextureRender() {
        textureLocationBuffer = GlUtils.createFloatBuffer(COORDINATE_LENGTH);
        positionLocationBuffer = GlUtils.createFloatBuffer(COORDINATE_LENGTH);
        setTextureCoordinates(TEXTURE_COORDINATES);
        setPositionCoordinates(POSITION_COORDINATES);
    }

    // 顶点交换器：检测是否发生变化（与之前的顶点脚本不一致）
    @Override
    public final void setVertexShader(String vertexShader) {
        String oldVertex = vertexShaderAtomic.get();
        if (vertexShader != null && !vertexShader.equals(oldVertex)) {
            vertexShaderAtomic.set(vertexShader);
            shaderChangeAtomic.set(true);
        }
    }

    @Override
    public void setVertexShader(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // 读取脚本文件，最后调用到顶点设置方法
        compileQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(vertexShaderPath, file.getAbsolutePath())) {
                    return;
                }
                String vertexShader = FileUtils.readFile(file.getAbsolutePath());
                vertexShaderPath = file.getAbsolutePath();
                setVertexShader(vertexShader);
            }
        });
    }

    @Override
    public void setVertexShaderAssetPath(final String path) {
        compileQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(vertexShaderPath, path)) {
                    return;
                }
                String vertexShader = FileUtils.readAssetFile(getContext(), path);
                vertexShaderPath = path;
                setVertexShader(vertexShader);
            }
        });
    }

    // 片元交换器：检测是否发生变化（与之前的片元脚本不一致）
    @Override
    public final void setFragmentShader(String fragmentShader) {
        String oldFragment = fragmentShaderAtomic.get();
        if (fragmentShader != null && !fragmentShader.equals(oldFragment)) {
            fragmentShaderAtomic.set(fragmentShader);
            shaderChangeAtomic.set(true);
        }
    }

    @Override
    public void setFragmentShaderAssetPath(final String path) {
        compileQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(fragmentShaderPath, path)) {
                    return;
                }
                String fragmentShader = FileUtils.readAssetFile(getContext(), path);
                fragmentShaderPath = path;
                setFragmentShader(fragmentShader);
            }
        });
    }

    @Override
    public void setFragmentShader(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        compileQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(fragmentShaderPath, file.getAbsolutePath())) {
                    return;
                }
                String fragmentShader = FileUtils.readFile(file.getAbsolutePath());
                fragmentShaderPath = file.getAbsolutePath();
                setFragmentShader(fragmentShader);
            }
        });
    }

    // 视口尺寸变化时回调 onViewPortChange
    @Override
    public final void setViewPortSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            onViewPortChange(width, height);
        }
    }

    @Override
    public void onViewPortChange(int width, int height) {
        // do nothing
    }

    // 外部设置顶点位置矩阵
    @Override
    public void setPositionMatrix(float[] positionMatrix) {
        if (positionMatrix == null || positionMatrix.length != MATRIX_LENGTH) {
            return;
        }

        if (Arrays.equals(positionMatrix, this.positionMatrix)) {
            return;
        }
        System.arraycopy(positionMatrix, 0, this.positionMatrix, 0, MATRIX_LENGTH);
    }

    @Override
    public void getPositionMatrix(float[] matrix) {
        if (matrix == null || matrix.length != MATRIX_LENGTH) {
            return;
        }
        System.arraycopy(positionMatrix, 0, matrix, 0, MATRIX_LENGTH);
    }

    // 外部设置纹理矩阵
    @Override
    public void setTextureMatrix(float[] textureMatrix) {
        if (textureMatrix == null || textureMatrix.length != MATRIX_LENGTH) {
            return;
        }

        if (Arrays.equals(textureMatrix, this.textureMatrix)) {
            return;
        }
        System.arraycopy(textureMatrix, 0, this.textureMatrix, 0, MATRIX_LENGTH);
    }

    @Override
    public void getTextureMatrix(float[] matrix) {
        if (matrix == null || matrix.length != MATRIX_LENGTH) {
            return;
        }
        System.arraycopy(textureMatrix, 0, matrix, 0, MATRIX_LENGTH);
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public boolean hasViewPort() {
        return getWidth() > 0 && getHeight() > 0;
    }

    // 绘制机制
    @Override
    public int draw(int textureId) {
        this.textureId = textureId;
        // 检测 viewport：如果是 <= 0 则无需处理该流程
        if (!hasViewPort()) {
            // With no viewport, queued shader loads and draw tasks are not run and wait for a
            // later draw.
            return textureId;
        }
        // 脚本编译队列执行一次
        compileQueue.run();
        // 绘制机制
        onViewPortConfig();
        // Order matters: the program must exist and be compiled before the draw tasks and onDraw
        // use its locations.
        onDrawPre();
        onClearDraw();
        // 额外的渲染机制（遍历 drawList）
        runDrawList();
        // Bind 的纹理 ID 要求 > 0：内部必须设置 textureId
        int tempId = getBindTextureId();
        // An id of 0 or less skips the quad, but the target has already been cleared to black and
        // drawList has already run.
        if (tempId > 0) {
            onDraw();
            onDrawPost();
            onDrawOver();
        }
        return textureId;
    }

    // 创建程序并编译顶点、片元脚本
    @Override
    public void onDrawPre() {
        // The program is made once; creating it raises the change flag, so the first draw always
        // compiles.
        createProgram();
        compileShader();
    }

    @Override
    public void onViewPortConfig() {
        // The viewport always covers the whole stored size, starting at (0,0).
        GLES20.glViewport(0, 0, getWidth(), getHeight());
    }

    @Override
    public void onClearDraw() {
        // Clears to opaque black, so nothing from the previous frame shows through.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * 顶点、片元脚本发生变化时重新编译：
     * 1：编译顶点、片元脚本
     * 2：回调 onCompileShader 获取变量位置
     */
    private void compileShader() {
        // 顶点、片元脚本变换监听
        boolean shaderChange = shaderChangeAtomic.get();
        // The flag is cleared before the sources are read, so a change that arrives during
        // compilation raises it again for the next frame.
        if (!shaderChange) {
            return;
        }
        shaderChangeAtomic.set(false);

        textureProgram.compileShader(vertexShaderAtomic.get(), fragmentShaderAtomic.get());
        // Locations are refreshed after every compile because a new program can place variables
        // elsewhere.
        onCompileShader(textureProgram.getProgramId());
    }

    // 创建脚本（顶点+片元）：
    private void createProgram() {
        // textureProgram is null at first and again after cleanTexture.
        if (textureProgram != null) {
            return;
        }
        textureProgram = new TextureProgram();
        shaderChangeAtomic.set(true);
    }

    @Override
    public void onCompileShader(int programId) {
        // 顶点脚本中的 position 属性
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        // 顶点脚本中的 inputTextureCoordinate 纹理坐标属性
        textureLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        // 片源脚本中的 Sampler2D 使用
        textureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        // 对应的坐标矩阵，u_matrix 是位置变换矩阵，t_matrix 是纹理变换矩阵
        positionMatrixUniform = GLES20.glGetUniformLocation(programId, "u_matrix");
        textureMatrixUniform = GLES20.glGetUniformLocation(programId, "t_matrix");
    }

    // 核心：绘制过程
    @Override
    public void onDraw() {
        // 使用程序
        textureProgram.useProgram();
        // 坐标位置置为 0
        ((Buffer) positionLocationBuffer).clear();
        ((Buffer) textureLocationBuffer).clear();

        //启用一个指向三角形的顶点数组
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(textureLocation);

        //顶点坐标数据
        GLES20.glVertexAttribPointer(positionLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, positionLocationBuffer);
        //纹理坐标数据
        GLES20.glVertexAttribPointer(textureLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, textureLocationBuffer);

        // 矩阵属性更新
        GLES20.glUniformMatrix4fv(positionMatrixUniform, 1, false, positionMatrix, 0);
        // transpose is false, so the matrices are read in column-major order as
        // android.opengl.Matrix builds them.
        GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, textureMatrix, 0);

        // 激活对应映射的纹理，绑定 TEXTURE UNIT
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + onBindTextureUnit());
        onBindTextureId();
        GLES20.glUniform1i(textureUniform, onBindTextureUnit());
    }

    @Override
    public int getBindTextureId() {
        return textureId;
    }

    @Override
    public void onBindTextureId() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getBindTextureId());
    }

    /**
     * 绑定的纹理单元
     */
    @Override
    public int onBindTextureUnit() {
        return 0;
    }

    @Override
    public void onDrawPost() {
        // Four vertices as a triangle strip give the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_SIZE);
    }

    @Override
    public void onDrawOver() {
        //禁止顶点数组的句柄
        GLES20.glDisableVertexAttribArray(positionLocation);
        //禁止纹理的句柄
        GLES20.glDisableVertexAttribArray(textureLocation);
    }

    @Override
    public void release() {
        // Pending load and draw tasks are dropped first. The stored shader text is kept, and
        // cleanTexture raises the flag, so the next draw rebuilds the program from the last
        // sources. The viewport size is not reset.
        drawList.clear();
        compileQueue.release();

        cleanTexture();

        setTextureCoordinates(TEXTURE_COORDINATES);
        setPositionCoordinates(POSITION_COORDINATES);

        textureId = -1;
        Matrix.setIdentityM(positionMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void cleanTexture() {
        // Clearing the paths lets a later load of the same path read it again.
        if (textureProgram != null) {
            textureProgram.releaseProgram();
            textureProgram = null;
        }
        shaderChangeAtomic.set(true);
        fragmentShaderPath = null;
        vertexShaderPath = null;
    }

    public void runWorkThread(Runnable runnable) {
        // Runs the task through IoExecutor instead of on the calling thread.
        IoExecutor.execute(runnable);
    }

    @Override
    public Context getContext (){
        MediaKit.getInstance();
        return MediaKit.getAppContext();
    }

    @Override
    public void runOnDraw(Runnable runnable) {
        // Null is ignored. Each task runs once, on the next draw that has a viewport, and is then
        // removed.
        if (runnable == null) {
            return;
        }
        drawList.add(runnable);
    }

    // 执行并移除待绘制任务
    protected void runDrawList() {
        // The loop walks a snapshot of the copy-on-write list, so removing inside it is allowed.
        // Tasks added meanwhile run on the next draw.
        for (Runnable draw : drawList) {
            if (draw != null) {
                draw.run();
            }
            drawList.remove(draw);
        }
    }

    @Override
    public void setTextureCoordinates(float[] textureCoordinates) {
        // Anything but 8 floats is ignored. onDraw rewinds the buffer before the next use.
        if (textureCoordinates == null || textureCoordinates.length != COORDINATE_LENGTH) {
            return;
        }
        ((Buffer) textureLocationBuffer).clear();
        textureLocationBuffer.put(textureCoordinates);
    }

    @Override
    public void setPositionCoordinates(float[] positionCoordinates) {
        // Same rule as setTextureCoordinates: only exactly 8 floats replace the quad positions.
        if (positionCoordinates == null || positionCoordinates.length != COORDINATE_LENGTH) {
            return;
        }
        ((Buffer) positionLocationBuffer).clear();
        positionLocationBuffer.put(positionCoordinates);
    }

}
