/*
 * Draws one texture as a four-vertex triangle strip into a framebuffer, using a GL program built
 * from vertex and fragment source. Shader, model matrix, texture matrix and scale type changes are
 * queued by post from any thread and only run inside drawFrameBuffer, on the thread that draws.
 * Sizes are atomics that may be set from anywhere; each draw checks them, drains the queue, then
 * updateSize rebuilds the position matrix when the view or texture size changed. Subclasses plug
 * in through empty hooks for compile, draw, draw end, size change and release, and release deletes
 * the GL objects once.
 */
package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用GL 实现 {@link ShaderRender}
 */
class GLShaderRender implements ShaderRender {

    private static final String TAG = "GLShaderRender";

    private static final int MATRIX_LENGTH = 16;

    /**
     * Position is transformed by u_matrix (fed from mPositionMatrix) and texture coordinates by
     * t_matrix (fed from mTextureMatrix); the attribute and uniform names here are the ones looked
     * up after each successful compile.
     */
    private static final String VERTEX_SHADER = "precision mediump float;\n" +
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
     * Samples a plain sampler2D and contains no OES extension name, so with this shader the
     * texture binds as GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = textureColor;\n" +
            "}";

    /**
     * Sources of the linked program; compileShader compares new sources against these two to skip
     * rebuilding an identical program.
     */
    private String mVertexShaderCode;

    private String mFragmentShaderCode;

    /**
     * Work that touches GL state or the matrices; filled by post from any thread and emptied only
     * by runPostQueue during a draw, so a queued change takes effect on the next successful draw.
     */
    private Queue<Runnable> postQueue = new ConcurrentLinkedQueue<>();

    /**
     * Attribute and uniform locations stay -1 until a program links; they are refreshed after
     * every successful compile.
     */
    private int mPositionCoordinateLocation = -1;

    private int mTextureCoordinateLocation = -1;

    private int mTextureSamplerUniform = -1;

    private int mPositionMatrixUniform = -1;

    private int mTextureMatrixUniform = -1;

    /**
     * View size used for the viewport and the aspect-ratio math; setters ignore non-positive
     * values, so once set it can grow or shrink but never return to 0.
     */
    private AtomicInteger mViewWidth = new AtomicInteger();

    private AtomicInteger mViewHeight = new AtomicInteger();

    private AtomicInteger mTextureWidth = new AtomicInteger();

    private AtomicInteger mTextureHeight = new AtomicInteger();
    //当前view 位置
    private volatile int mViewX = 0;
    private volatile int mViewY = 0;
    //当前shader 是否OES shader
    private boolean mOESShader = false;

    /**
     * GL ids of the current shaders and program, -1 before the first compile; replaced ids are
     * deleted only after a new program links.
     */
    private int mVertexShaderId = -1;

    private int mFragmentShaderId = -1;

    private int mProgramObjectId = -1;

    /**
     * Once true it is never reset: post refuses new work and both draw methods return false.
     */
    private AtomicBoolean mRelease = new AtomicBoolean();

    /**
     * Product of mProjectMatrix and mModelMatrix, written only by calculatePositionMatrix and
     * uploaded to u_matrix each draw.
     */
    private final float[] mPositionMatrix = ShaderRender.newMatrix();

    /**
     * Uploaded to t_matrix unchanged; no derived matrix depends on it.
     */
    private final float[] mTextureMatrix = ShaderRender.newMatrix();

    private final float[] mProjectMatrix = ShaderRender.newMatrix();

    private final float[] mModelMatrix = ShaderRender.newMatrix();

    private final CoordinatesBuffer mTextureLocationBuffer = new CoordinatesBuffer(TEXTURE_COORDINATES);

    private final CoordinatesBuffer mPositionLocationBuffer = new CoordinatesBuffer(POSITION_COORDINATES);

    /**
     * Last seen sizes as Objects.hash values, starting at 0; updateSize compares them to detect a
     * change, and for positive sizes the hash 31*(31+w)+h is positive, so the first draw always
     * reports a change.
     */
    private int mViewSizeHash;

    private int mTextureSizeHash;

    /**
     * Null is handled like FIT_XY by calculatePositionMatrix.
     */
    private ScaleType mScaleType;

    /**
     * The default shader is only queued here; it compiles on the first draw that has valid sizes.
     */
    public GLShaderRender() {
        setShaderCode(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void setShaderCode(final String vertexShaderCode, final String fragmentShaderCode) {
        // Runs on the drawing thread; when compileShader returns false (empty, identical or
        // failing source) the previous program and locations stay in use.
        post(() -> {
            if (compileShader(vertexShaderCode, fragmentShaderCode)) {
                mPositionCoordinateLocation = GLES20.glGetAttribLocation(mProgramObjectId, "position");
                mTextureCoordinateLocation = GLES20.glGetAttribLocation(mProgramObjectId, "inputTextureCoordinate");
                mTextureSamplerUniform = GLES20.glGetUniformLocation(mProgramObjectId, "inputImageTexture");
                mPositionMatrixUniform = GLES20.glGetUniformLocation(mProgramObjectId, "u_matrix");
                mTextureMatrixUniform = GLES20.glGetUniformLocation(mProgramObjectId, "t_matrix");
                onCompileShader(mProgramObjectId);
            }
        });
    }

    @Override
    public boolean drawSurface(int textureId) {
        // An invalid texture id counts as nothing to draw and returns true; only a released render
        // returns false here.
        if (textureId <= 0) {
            Log.w(TAG, "textureId is not valid");
            return true;
        }
        if (checkRelease()) {
            return false;
        }
        ShaderRender.clearFrameBuffer(0);
        return drawFrameBuffer(0, textureId);
    }

    @Override
    public boolean drawFrameBuffer(int frameBufferId, int textureId) {
        if (textureId <= 0) {
            Log.w(TAG, "textureId is not valid");
            return true;
        }
        if (checkRelease()) {
            return false;
        }
        // Sizes are checked before the queue drains, so queued tasks, including the first shader
        // compile, wait until all four sizes are positive.
        if (!checkSize()) {
            return false;
        }
        // Must run before the program check, because the first program is only compiled by a task
        // in this queue.
        runPostQueue();
        if (mProgramObjectId <= 0) {
            Log.w(TAG, "draw fail because shader program  is not valid");
            return false;
        }

        // Runs after the queue so a size change and a model matrix set in the same frame both end
        // up in one recomputed position matrix.
        updateSize();
        // bind frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        // set view port
        GLES20.glViewport(mViewX, mViewY, getViewWidth(), getViewHeight());
        // bind program
        GLES20.glUseProgram(mProgramObjectId);
        // bind buffer
        mPositionLocationBuffer.rewind();
        mTextureLocationBuffer.rewind();
        // 启动顶点坐标
        GLES20.glEnableVertexAttribArray(mPositionCoordinateLocation);
        // 启动纹理坐标
        GLES20.glEnableVertexAttribArray(mTextureCoordinateLocation);
        //set position buffer
        GLES20.glVertexAttribPointer(mPositionCoordinateLocation, mPositionLocationBuffer.getVertexLength(), GLES20.GL_FLOAT
                , false, 0, mPositionLocationBuffer.getBuffer());
        //设置纹理坐标数据
        GLES20.glVertexAttribPointer(mTextureCoordinateLocation, mTextureLocationBuffer.getVertexLength(), GLES20.GL_FLOAT
                , false, 0, mTextureLocationBuffer.getBuffer());
        //bind positionMatrix
        GLES20.glUniformMatrix4fv(mPositionMatrixUniform, 1, false, mPositionMatrix, 0);
        //bind textureMatrix
        GLES20.glUniformMatrix4fv(mTextureMatrixUniform, 1, false, mTextureMatrix, 0);
        // bind texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The bind target follows mOESShader and must match the sampler type of the linked
        // fragment shader; the unbind below uses the same test.
        GLES20.glBindTexture(mOESShader ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
        //bind sampler to unit 0
        GLES20.glUniform1i(mTextureSamplerUniform, 0);
        //bind other
        onDraw();
        // draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        //disable vertex attributes
        GLES20.glDisableVertexAttribArray(mPositionCoordinateLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateLocation);
        // unbind frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        //unbind texture
        GLES20.glBindTexture(mOESShader ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, 0);
        // Called after the framebuffer and texture are unbound, so the hook sees default bindings.
        onDrawOver();
        return true;
    }

    /**
     * draw 结束,处理一些资源释放、设置一些坐标系数据
     */
    protected void onDrawOver() {

    }

    private boolean checkRelease() {
        if (isRelease()) {
            Log.w(TAG, "shader render is released");
            return true;
        }
        return false;
    }

    private boolean checkSize() {
        if (!isSizeValid()) {
            Log.w(TAG, "shader render can not draw,because size is not valid, " +
                    "viewHeight: " + mViewHeight +
                    " viewWidth: " + mViewWidth +
                    " textureWidth: " + mTextureWidth +
                    " textureHeight: " + mTextureHeight);
            return false;
        }
        return true;
    }

    /**
     * draw 回调，可以设置一些坐标系数据
     */
    protected void onDraw() {

    }

    @Override
    public void release() {
        // getAndSet makes release run once: a second call sees true and does nothing, so onRelease
        // fires once.
        boolean isRelease = mRelease.getAndSet(true);
        if (!isRelease) {
            // Pending tasks are dropped since no draw will run them after release.
            postQueue.clear();
            if (mVertexShaderId > 0) {
                GLES20.glDeleteShader(mVertexShaderId);
            }
            if (mFragmentShaderId > 0) {
                GLES20.glDeleteShader(mFragmentShaderId);
            }
            if (mProgramObjectId > 0) {
                GLES20.glDeleteProgram(mProgramObjectId);
            }
            onRelease();
        }
    }

    /**
     * release 回调
     */
    protected void onRelease() {

    }

    /**
     * Returns the shader id, or 0 when the source is empty or compiling fails (the failed shader
     * is deleted first); if glCreateShader itself returns 0 that 0 is returned after logging, and
     * callers treat any value at or below 0 as failure.
     */
    private int compileShaderCode(int type, String shaderCode) {
        if (TextUtils.isEmpty(shaderCode)) {
            Log.w(TAG, "shaderCode is null");
            return 0;
        }
        //create shader Object
        int shaderObjectId = GLES20.glCreateShader(type);
        if (shaderObjectId != 0) {
            // load shader source with shader id
            GLES20.glShaderSource(shaderObjectId, shaderCode);
            //compile shader
            GLES20.glCompileShader(shaderObjectId);
            int[] status = new int[1];
            //check 编译情况
            GLES20.glGetShaderiv(shaderObjectId, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                String error = GLES20.glGetShaderInfoLog(shaderObjectId);
                Log.e(TAG, "compile shader fail" + error);
                //delete shader
                GLES20.glDeleteShader(shaderObjectId);
                return 0;
            }
        } else {
            Log.e(TAG, "create shaderId fail");
        }
        return shaderObjectId;
    }

    /**
     * Returns false and leaves the current program untouched when either source is empty, both
     * match the current sources, or any compile, create or link step fails; each failure path
     * deletes what it created. Only after a successful link are the old shaders and program
     * deleted and the fields swapped, so a bad shader keeps the previous one drawing.
     */
    private boolean compileShader(String vertexShaderCode, String fragmentShaderCode) {
        if (TextUtils.isEmpty(vertexShaderCode) || TextUtils.isEmpty(fragmentShaderCode)) {
            return false;
        }
        if (TextUtils.equals(vertexShaderCode, mVertexShaderCode) &&
                TextUtils.equals(fragmentShaderCode, mFragmentShaderCode)) {
            return false;
        }
        int vertexShaderId = compileShaderCode(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShaderId <= 0) {
            return false;
        }
        int fragmentShaderId = compileShaderCode(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        if (fragmentShaderId <= 0) {
            GLES20.glDeleteShader(vertexShaderId);
            return false;
        }
        //create program Object
        int programObjectId = GLES20.glCreateProgram();
        if (programObjectId <= 0) {
            Log.e(TAG, "create programId fail");
            GLES20.glDeleteShader(vertexShaderId);
            GLES20.glDeleteShader(fragmentShaderId);
            return false;
        }
        //attach shader id to program id
        GLES20.glAttachShader(programObjectId, vertexShaderId);
        GLES20.glAttachShader(programObjectId, fragmentShaderId);
        //link program
        GLES20.glLinkProgram(programObjectId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programObjectId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            Log.e(TAG, "link program fail" + GLES20.glGetProgramInfoLog(programObjectId));
            GLES20.glDeleteProgram(programObjectId);
            GLES20.glDeleteShader(vertexShaderId);
            GLES20.glDeleteShader(fragmentShaderId);
            return false;
        }
        //delete old shader program
        if (mVertexShaderId > 0) {
            GLES20.glDeleteShader(mVertexShaderId);
        }
        if (mFragmentShaderId > 0) {
            GLES20.glDeleteShader(mFragmentShaderId);
        }
        if (mProgramObjectId > 0) {
            GLES20.glDeleteProgram(mProgramObjectId);
        }
        mProgramObjectId = programObjectId;
        mVertexShaderId = vertexShaderId;
        mFragmentShaderId = fragmentShaderId;
        mVertexShaderCode = vertexShaderCode;
        mFragmentShaderCode = fragmentShaderCode;
        // OES mode is detected by the extension name appearing in the fragment source; it picks
        // the texture target in drawFrameBuffer.
        mOESShader = fragmentShaderCode.contains("GL_OES_EGL_image_external");
        return true;
    }

    /**
     * Hook called after the attribute and uniform locations are refreshed, with the new program
     * id, on the drawing thread.
     */
    protected void onCompileShader(int programId) {
    }

    @Override
    public void setModelMatrix(final float[] modelMatrix) {
        // Null or wrong-length arrays are rejected at once on the caller's thread, before anything
        // is queued.
        if (modelMatrix == null || modelMatrix.length != MATRIX_LENGTH) {
            return;
        }
        post(() -> {
            // The caller's array is compared and copied only when the task runs on the next draw,
            // so its contents at that moment are what is used.
            if (!Arrays.equals(mModelMatrix, modelMatrix)) {
                System.arraycopy(modelMatrix, 0, mModelMatrix, 0, MATRIX_LENGTH);
                // The model matrix is part of mPositionMatrix, so it must be rebuilt.
                calculatePositionMatrix();
            }
        });
    }

    @Override
    public void setTextureMatrix(final float[] textureMatrix) {
        if (textureMatrix == null || textureMatrix.length != MATRIX_LENGTH) {
            return;
        }
        post(() -> {
            if (!Arrays.equals(mTextureMatrix, textureMatrix)) {
                // No recompute is needed; the texture matrix is uploaded as is.
                System.arraycopy(textureMatrix, 0, mTextureMatrix, 0, MATRIX_LENGTH);
            }
        });
    }

    @Override
    public int getViewHeight() {
        return mViewHeight.get();
    }

    @Override
    public void setViewHeight(int viewHeight) {
        if (viewHeight <= 0) {
            return;
        }
        mViewHeight.getAndSet(viewHeight);
    }

    @Override
    public int getViewWidth() {
        return mViewWidth.get();
    }

    @Override
    public void setViewWidth(int viewWidth) {
        if (viewWidth <= 0) {
            return;
        }
        mViewWidth.getAndSet(viewWidth);
    }

    @Override
    public int getTextureWidth() {
        return mTextureWidth.get();
    }

    @Override
    public void setTextureWidth(int textureWidth) {
        if (textureWidth <= 0) {
            return;
        }
        // Compare-and-set loop: adopts the texture width as view width only while the view width
        // is still unset, and retries if another thread changed it between get and set. Example:
        // view 0, texture 1280 gives view 1280; view 720 stays 720.
        int viewWidth;
        int newViewWidth;
        do {
            viewWidth = mViewWidth.get();
            newViewWidth = viewWidth;
            if (viewWidth <= 0) {
                newViewWidth = textureWidth;
            }
        } while (!mViewWidth.compareAndSet(viewWidth, newViewWidth));
        mTextureWidth.getAndSet(textureWidth);
    }

    @Override
    public int getTextureHeight() {
        return mTextureHeight.get();
    }

    @Override
    public void setTextureHeight(int textureHeight) {
        if (textureHeight <= 0) {
            return;
        }
        // Same loop as setTextureWidth for heights: an unset view height takes the texture height.
        int viewHeight;
        int newViewHeight;
        do {
            viewHeight = mViewHeight.get();
            newViewHeight = viewHeight;
            if (viewHeight <= 0) {
                newViewHeight = textureHeight;
            }
        } while (!mViewHeight.compareAndSet(viewHeight, newViewHeight));
        mTextureHeight.getAndSet(textureHeight);
    }

    @Override
    public void updateSize() {
        // Both hashes are updated before any hook runs, so a hook that calls updateSize again sees
        // no further change.
        int currentViewSizeHash = mViewSizeHash;
        mViewSizeHash = Objects.hash(getViewWidth(), getViewHeight());
        int currentTextureSizeHash = mTextureSizeHash;
        mTextureSizeHash = Objects.hash(getTextureWidth(), getTextureHeight());
        boolean viewSizeChange = currentViewSizeHash != mViewSizeHash;
        boolean textureSizeChange = currentTextureSizeHash != mTextureSizeHash;
        if (viewSizeChange) {
            onViewSizeChange(getViewWidth(), getViewHeight());
        }
        if (textureSizeChange) {
            onTextureSizeChange(getTextureWidth(), getTextureHeight());
        }
        if (viewSizeChange || textureSizeChange) {
            calculatePositionMatrix();
        }
    }

    /**
     * Builds an orthographic projection from the two aspect ratios and multiplies it by the model
     * matrix. Example: view 1080x1920 (ratio 0.5625), texture 1920x1080 (ratio 1.7778), so the
     * texture is wider. CENTER_CROP sets x bounds to ±0.3164, stretching the quad about 3.16 times
     * across and cropping the sides; FIT_CENTER sets y bounds to ±3.16, shrinking the quad to
     * about a third of the height with bars above and below.
     */
    private void calculatePositionMatrix() {
        if (!isSizeValid()) {
            return;
        }
        if (mScaleType == ScaleType.FIT_XY || mScaleType == null) {
            Matrix.orthoM(mProjectMatrix, 0, -1, 1, -1, 1, -1, 1);
        } else {
            // Division is safe because isSizeValid above guarantees all sizes are positive.
            float viewRatio = (float) getViewWidth() / getViewHeight();
            float textureRatio = (float) getTextureWidth() / getTextureHeight();
            if (textureRatio > viewRatio) {
                switch (mScaleType) {
                    case CENTER_CROP:
                        //纹理更宽,需要将texture 的Width 在view上占满
                        Matrix.orthoM(mProjectMatrix, 0, -viewRatio / textureRatio, viewRatio / textureRatio
                                , -1, 1, 1, 10);
                        break;
                    case FIT_CENTER:
                        //纹理更宽，需要将Texture的height在view 上自适应
                        Matrix.orthoM(mProjectMatrix, 0, -1, 1, -textureRatio / viewRatio
                                , textureRatio / viewRatio, 1, 10);
                        break;
                    default:
                        // Any other scale type leaves mProjectMatrix as it was.
                        break;
                }
            } else {
                switch (mScaleType) {
                    case CENTER_CROP:
                        //纹理更窄，需要将texture 的height在view上占满
                        Matrix.orthoM(mProjectMatrix, 0, -1, 1, -textureRatio / viewRatio
                                , textureRatio / viewRatio, 1, 10);
                        break;
                    case FIT_CENTER:
                        //纹理更窄，需要将texture 的width 在view上自适应
                        Matrix.orthoM(mProjectMatrix, 0, -viewRatio / textureRatio, viewRatio / textureRatio
                                , -1, 1, 1, 10);
                        break;
                    default:
                        break;
                }
            }
        }
        // Projection times model, so the model matrix is applied to positions first.
        Matrix.multiplyMM(mPositionMatrix, 0, mProjectMatrix, 0, mModelMatrix, 0);
    }

    @Override
    public void setScaleType(final ScaleType scaleType) {
        // Queued and applied on the next draw; setting the same type again does nothing.
        post(() -> {
            if (mScaleType != scaleType) {
                mScaleType = scaleType;
                calculatePositionMatrix();
            }
        });
    }

    @Override
    public boolean isOESShader() {
        return mOESShader;
    }


    protected void onViewSizeChange(int viewWidth, int viewHeight) {
    }

    protected void onTextureSizeChange(int textureWidth, int textureHeight) {
    }

    @Override
    public int getViewX() {
        return mViewX;
    }

    @Override
    public void setViewX(int viewX) {
        mViewX = viewX;
    }

    @Override
    public int getViewY() {
        return mViewY;
    }

    @Override
    public void setViewY(int viewY) {
        mViewY = viewY;
    }

    /**
     * Returns false and drops the task once the render is released.
     */
    private boolean post(Runnable runnable) {
        if (checkRelease()) {
            return false;
        }
        return postQueue.offer(runnable);
    }

    /**
     * Runs tasks in the order they were offered; a task posted by another thread while draining
     * also runs in this same pass.
     */
    private void runPostQueue() {
        while (!postQueue.isEmpty()) {
            Runnable runnable = postQueue.remove();
            runnable.run();
        }
    }

    @Override
    public boolean isSizeValid() {
        return getTextureHeight() > 0 && getTextureWidth() > 0 &&
                getViewHeight() > 0 && getViewWidth() > 0;
    }

    @Override
    public boolean isRelease() {
        return mRelease.get();
    }

}
