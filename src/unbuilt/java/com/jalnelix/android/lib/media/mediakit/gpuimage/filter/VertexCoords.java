/*
 * Base filter stage that draws its input texture onto a full-screen quad, using a shader program
 * built on first use. Setters store shader text atomically and raise shaderDirty, so any thread
 * can change it; process then reloads the program and finds the locations again when that flag is
 * set. process keeps a fixed order: queued path changes, viewport, program, clear, pending tasks,
 * then the draw. Subclasses extend findLocations, bindDrawState and onSizeChanged with their own
 * uniforms, textures and size handling.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.IoExecutor;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.v2.task.FrameBuffer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VertexCoords implements FilterStage {
    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * covering the whole viewport.
     */
    public static final float CUBE_VERTICES[] = new float[]{
            -1.0F,  -1.0F,
            1.0F,  -1.0F,
            -1.0F,  1.0F,
            1.0F,  1.0F
    };
    /**
     * Texture corners in the same order as CUBE_VERTICES, so the full texture maps onto the quad
     * unflipped before textureMatrix is applied.
     */
    private static final float[] TEXTURE_COORDS = {
            0, 0,
            1, 0,
            0, 1,
            1, 1
    };
    protected ShaderProgram program;
    /**
     * Copy-on-write, so tasks can be added from other threads while runPendingTasks walks the
     * list.
     */
    private List<Runnable> pendingTasks = new CopyOnWriteArrayList<>();
    private String vertexShaderPath;
    private String fragmentShaderPath;
    /**
     * Holds shader path changes posted by the setters; process hands them to runPending first, so
     * asset reads happen before the program is prepared.
     */
    private FrameBuffer taskQueue = new FrameBuffer();

    protected int positionLocation = -1;
    protected int texCoordLocation = -1;
    protected int textureLocation = -1;
    protected int mvpMatrixLocation = -1;
    protected int textureMatrixLocation = -1;
    /**
     * Input texture of the current process call; it is -1 before the first call and after release.
     */
    protected int textureId = -1;

    /**
     * Default shader pair: positions are multiplied by u_matrix, texture coordinates by t_matrix,
     * and the fragment shader copies the sampled color.
     */
    private AtomicReference<String> vertexShaderSource = new AtomicReference<>(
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
                    "}"
            );

    private AtomicReference<String> fragmentShaderSource = new AtomicReference<>(
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = textureColor;\n" +
            "}"
    );
    /**
     * Set by any source change or program teardown, and cleared when updateProgram reloads the
     * program.
     */
    private AtomicBoolean shaderDirty = new AtomicBoolean(false);
    private int width = 0;
    private int height = 0;
    protected float[] mvpMatrix = MatrixUtils.newMatrix();
    protected float[] textureMatrix = MatrixUtils.newMatrix();
    protected FloatBuffer texCoordBuffer;
    protected FloatBuffer vertexBuffer;

    public VertexCoords() {
        texCoordBuffer = GlUtils.createFloatBuffer(8);
        vertexBuffer = GlUtils.createFloatBuffer(8);

        setTexCoords(TEXTURE_COORDS);
        setVertices(CUBE_VERTICES);
    }

    /**
     * Stores the text as the vertex shader source. Null or unchanged text is ignored, so no reload
     * is triggered.
     */
    public final void setFragmentShaderSource(final String shaderSource) {
        String old = vertexShaderSource.get();
        if (shaderSource!=null&&!shaderSource.equals(old)) {
            vertexShaderSource.set(shaderSource);

            shaderDirty.set(true);
        }
    }

    public void setVertexShaderPath(final String path) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(vertexShaderPath, path)) return;
                String shaderSource = FileUtils.readAssetFile(getContext(), path);
                vertexShaderPath = path;
                setFragmentShaderSource(shaderSource);
            }
        });
    }

    /**
     * Stores the text as the fragment shader source, with the same null and unchanged checks.
     */
    public final void setFragmentShaderSource2(final String shaderSource) {
        String old = fragmentShaderSource.get();
        if (shaderSource!=null&&!shaderSource.equals(old)) {
            fragmentShaderSource.set(shaderSource);

            shaderDirty.set(true);
        }
    }

    public void setFragmentShaderPath(final String path) {
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                if (Objects.equals(fragmentShaderPath, path)) return;
                String shaderSource = FileUtils.readAssetFile(getContext(), path);
                fragmentShaderPath = path;
                setFragmentShaderSource2(shaderSource);
            }
        });
    }

    @Override
    public final void onOutputSizeChanged(int width, int height) {
        // Only a real change reaches onSizeChanged, so subclasses rebuild size-based state once
        // per new size.
        boolean changed = this.width != width || this.height != height;
        if (changed) {
            this.width = width;
            this.height = height;
            onSizeChanged(width, height);
        }
    }

    public void onSizeChanged(int width, int height) {

    }

    public void setMvpMatrix(float[] matrix) {
        // Arrays other than 16 floats are ignored. Values are copied into this filter's own array,
        // so the caller may reuse its matrix.
        if (matrix != null && matrix.length == 16) {
            if (!Arrays.equals(matrix, mvpMatrix)) {
                System.arraycopy(matrix, 0, mvpMatrix, 0, 16);
            }
        }
    }

    public void setTextureMatrix(float[] matrix) {
        if (matrix != null && matrix.length == 16) {
            if (!Arrays.equals(matrix, textureMatrix)) {
                System.arraycopy(matrix, 0, textureMatrix, 0, 16);
            }
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public boolean hasSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    @Override
    public int process(int textureId) {
        this.textureId = textureId;
        // Until both width and height are positive, the input passes through untouched, and no GL
        // work or queued task runs.
        if (!hasSize()) {
            return textureId;
        }

        // Queued shader path changes must run before prepareProgram so that a new source is
        // compiled in this same frame.
        taskQueue.runPending();

        setViewport();

        prepareProgram();

        clearFrame();

        // Tasks run after the program is ready and before the draw, so uploads queued from
        // findLocations are done by the time bindDrawState binds them.
        runPendingTasks();

        // A texture id of 0 or -1 means there is no input, so the frame is only cleared.
        if (getTextureId() > 0) {
            bindDrawState();
            drawQuad();
            disableAttributes();
        }

        // The input id is returned, not a new texture; the draw lands in whatever framebuffer is
        // bound.
        return textureId;
    }

    public void prepareProgram() {
        ensureProgram();
        updateProgram();
    }

    public void setViewport() {
        GLES20.glViewport(0, 0, getWidth(), getHeight());
    }

    public void clearFrame() {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private void updateProgram() {
        // The flag is cleared before loading, so a source set during the load marks the program
        // dirty again for the next frame.
        boolean dirty = shaderDirty.get();
        if (dirty) {
            shaderDirty.set(false);
            program.load(vertexShaderSource.get(), fragmentShaderSource.get());
            findLocations(program.getProgramId());
        }
    }

    private void ensureProgram() {
        if (program == null) {
            program = new ShaderProgram();
            // A fresh program has nothing loaded, so the flag forces updateProgram to load it.
            shaderDirty.set(true);
        }
    }

    public void findLocations(int id) {
        positionLocation = GLES20.glGetAttribLocation(id, "position");

        texCoordLocation = GLES20.glGetAttribLocation(id, "inputTextureCoordinate");

        textureLocation = GLES20.glGetUniformLocation(id, "inputImageTexture");

        mvpMatrixLocation = GLES20.glGetUniformLocation(id, "u_matrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(id, "t_matrix");
    }

    public void bindDrawState() {
        program.use();

        ((Buffer) vertexBuffer).clear();
        ((Buffer) texCoordBuffer).clear();

        // Both buffers were rewound just above because put leaves their position past the last
        // float, and the attribute pointers read from the current position.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0);

        // The texture goes on the unit given by getTextureUnit, and the sampler gets the same
        // index, so overriding that one method moves both.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+getTextureUnit());
        bindTexture();
        GLES20.glUniform1i(textureLocation, getTextureUnit());
    }

    public int getTextureUnit() {
        return 0;
    }

    public int getTextureId() {
        return textureId;
    }

    public void bindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureId());
    }

    public void drawQuad() {
        // Four vertices as a triangle strip give two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(positionLocation);                                //-------------------------unbind-------------------------------------------------
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    @Override
    public void onRelease() {
        // Queued tasks are dropped first so none run after the teardown below; geometry, texture
        // id and both matrices then return to their defaults.
        pendingTasks.clear();
        taskQueue.clear();
        onDestroy();
        setTexCoords(TEXTURE_COORDS);
        setVertices(CUBE_VERTICES);
        textureId = -1;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void onDestroy() {
        if (program != null) {
            program.release();
            program = null;
        }
        // Forgetting the paths lets a path set after teardown be read again, since the path tasks
        // skip a path equal to the stored one.
        shaderDirty.set(true);
        fragmentShaderPath = null;
        vertexShaderPath = null;
    }

    public void runOnGlThread(Runnable run) {
        IoExecutor.execute(run);
    }

    public Context getContext() {
        MediaKit.getInstance();
        return MediaKit.getAppContext();
    }

    public void runOnNextFrame(Runnable run) {
        if (run == null) return;
        pendingTasks.add(run);
    }

    protected void runPendingTasks() {
        // The copy-on-write iterator walks a snapshot, so removing each task here is allowed, and
        // tasks added while it runs wait for the next frame.
        for (Runnable task : pendingTasks) {
            if (task != null) {
                task.run();
            }
            pendingTasks.remove(task);
        }
    }

    public void setTexCoords(float[] texCoords) {
        // Only arrays of exactly eight floats are taken, and the buffer is rewound before the
        // write so the data starts at index 0.
        if (texCoords != null && texCoords.length == 8) {
            ((Buffer) texCoordBuffer).clear();
            texCoordBuffer.put(texCoords);
        }
    }

    public void setVertices(float[] vertices) {
        if (vertices != null && vertices.length == 8) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer.put(vertices);
        }
    }
}
