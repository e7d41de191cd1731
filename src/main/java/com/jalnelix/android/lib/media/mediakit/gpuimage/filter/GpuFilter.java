package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of the GPU filters: one shader program drawing a texture over the output size into the
 * bound framebuffer. The program is built on first use on the GL thread (onProgramLinked, then
 * onInitialized); each draw runs onEnable, the queued runOnDraw tasks, onDrawPrepared (with the
 * queued runOnDrawPrepared tasks), the quad, onDrawChildren and onDisable. onDestroy frees the GL
 * objects, which are made again on the next draw; onRelease also drops what is queued.
 */
public class GpuFilter implements FilterStage {
    public static final String DEFAULT_VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 transformMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = transformMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    public static final String DEFAULT_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final LinkedList<Runnable> drawTasks = new LinkedList<>();
    private final LinkedList<Runnable> drawPreparedTasks = new LinkedList<>();
    private String vertexShader = DEFAULT_VERTEX_SHADER;
    private String fragmentShader = DEFAULT_FRAGMENT_SHADER;
    private String fragmentShaderAsset;
    private float[] transformMatrix = MatrixUtils.newMatrix();
    private FloatBuffer positionBuffer;
    private FloatBuffer textureCoordBuffer;
    private int positionLocation;
    private int textureCoordLocation;
    private int textureLocation;
    private int transformLocation;
    private int width;
    private int height;
    protected int program;
    protected int inputTexture;

    public Context getContext() {
        return MediaKit.getAppContext();
    }

    /**
     * The fragment shader is read from the app's assets when the program is built.
     */
    public void setFragmentShaderAsset(String path) {
        fragmentShaderAsset = path;
    }

    public void setTransformMatrix(float[] matrix) {
        transformMatrix = matrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setOutputSize(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        onSizeChanged(width, height);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        setOutputSize(width, height);
    }

    public void onSizeChanged(int width, int height) {
    }

    /**
     * Builds the program when there is none and makes it current; false when it can't be built.
     */
    public boolean useProgram() {
        if (program <= 0) {
            if (fragmentShaderAsset != null) {
                fragmentShader = FileUtils.readAssetFile(getContext(), fragmentShaderAsset);
            }
            program = GlUtils.createProgram(vertexShader, fragmentShader);
            if (program <= 0) {
                return false;
            }
            positionBuffer = GlUtils.createFloatBuffer(POSITIONS.length);
            positionBuffer.put(POSITIONS).position(0);
            textureCoordBuffer = GlUtils.createFloatBuffer(TEXTURE_COORDS.length);
            textureCoordBuffer.put(TEXTURE_COORDS).position(0);
            positionLocation = GLES20.glGetAttribLocation(program, "position");
            textureCoordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
            transformLocation = GLES20.glGetUniformLocation(program, "transformMatrix");
            onProgramLinked(program);
            onInitialized();
        }
        GLES20.glUseProgram(program);
        return true;
    }

    /**
     * Runs the tasks queued with runOnDraw.
     */
    public void prepareDraw() {
        runAll(drawTasks);
    }

    @Override
    public int process(int inputTexture) {
        this.inputTexture = inputTexture;
        if (!useProgram()) {
            return inputTexture;
        }
        GLES20.glViewport(0, 0, width, height);
        onEnable();
        prepareDraw();
        positionBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transformMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
        onDrawPrepared();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        onDrawChildren();
        onDisable();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return inputTexture;
    }

    /**
     * The texture this filter samples: its input unless a subclass draws its own.
     */
    public int getTextureId() {
        return inputTexture;
    }

    public int getInputCount() {
        return 1;
    }

    public void onProgramLinked(int program) {
    }

    public void onInitialized() {
    }

    public void onEnable() {
    }

    public void onDrawPrepared() {
        runAll(drawPreparedTasks);
    }

    public void onDrawChildren() {
    }

    public void onDisable() {
    }

    public void runOnDraw(Runnable task) {
        synchronized (drawTasks) {
            drawTasks.add(task);
        }
    }

    public void runOnDrawPrepared(Runnable task) {
        synchronized (drawPreparedTasks) {
            drawPreparedTasks.add(task);
        }
    }

    @Override
    public void onDestroy() {
        GlUtils.deleteProgram(program);
        program = 0;
    }

    @Override
    public void onRelease() {
        onDestroy();
        synchronized (drawTasks) {
            drawTasks.clear();
        }
        synchronized (drawPreparedTasks) {
            drawPreparedTasks.clear();
        }
    }

    private static void runAll(LinkedList<Runnable> tasks) {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
