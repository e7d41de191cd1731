/*
 * Base class for renders that draw with an OpenGL ES 2.0 program into a sub-rectangle of a frame.
 * onCreate creates the program, and onRender then works out the viewport, picks and links the
 * shaders, and calls the subclass's onRender(width, height) with the program in use. Shaders come
 * from a code string, a file path or an asset path, falling back to default code, and the program
 * is relinked only when the chosen pair changes. The position and texture coordinate buffers are
 * kept here for subclasses to read, and onRelease unbinds the shaders and deletes the program.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLContext.GLShader;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * 使用OpenGl实现的渲染。 OpenGL渲染接口。
 */
public abstract class GLRender extends Render {

    /***
     * 渲染对象传入的顶点坐标的顺序
     * @see GLRender#mPositionCoordinateBuffer
     * @see #putPositionCoordinate(float[])
     */
    public static final float[] POSITION_COORDINATES = new float[]{
            -1.0f, -1.0f,// bottom left (原点)
            1.0f, -1.0f, // bottom right
            -1.0f, 1.0f, // left top
            1.0f, 1.0f // right top
    };

    /***
     * 渲染对象传入的纹理坐标的顺序(纹理坐标原点为(0,0))
     * @see #mTextureCoordinateBuffer
     * @see #putTextureCoordinate(float[])
     */
    public static final float[] TEXTURE_COORDINATES = new float[]{
            0.0f, 0f, // bottom left
            1.0f, 0f, // bottom right
            0.0f, 1.0f, // top left
            1.0f, 1.0f // top right
    };

    /**
     * Program handle from glCreateProgram in onCreate; it is used by every bind, link and delete,
     * so onCreate must run before rendering.
     */
    private int mProgramId;
    private String mVertexShaderAssetPath;
    private String mVertexShaderFilePath;
    private String mVertexShaderCode;
    private String mFragmentShaderAssetPath;
    private String mFragmentShaderFilePath;
    private String mFragmentShaderCode;
    private String mDefaultFragmentShaderCode;
    private String mDefaultVertexShaderCode;
    /**
     * The shader pair that is linked into the program now; attachShader compares against it by
     * identity to decide whether a relink is needed.
     */
    private GLShader currentVertexShader;
    private GLShader currentFragmentShader;
    private FloatBuffer mTextureCoordinateBuffer = GlUtils.createFloatBuffer(TEXTURE_COORDINATES.length);
    private FloatBuffer mPositionCoordinateBuffer = GlUtils.createFloatBuffer(POSITION_COORDINATES.length);
    /**
     * A width or height of -1 means the render fills the whole frame in that direction; see
     * onRender.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * Offset of the render area inside the frame, with Y measured from the top edge and turned
     * into GL's bottom-left origin in onRender.
     */
    private int mX;
    private int mY;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    protected final float[] mPositionMatrix = MatrixUtils.newMatrix();
    protected final float[] mTextureMatrix = MatrixUtils.newMatrix();

    /**
     * Fill both buffers so subclasses get a full-screen quad with matching texture coordinates
     * before anyone sets their own.
     */
    public GLRender() {
        putPositionCoordinate(POSITION_COORDINATES);
        putTextureCoordinate(TEXTURE_COORDINATES);
    }

    @Override
    protected void onCreate() {
        // glCreateProgram returns 0 on failure, so a non-positive id means no program exists and
        // rendering cannot go on.
        mProgramId = GLES20.glCreateProgram();
        if (mProgramId <= 0) {
            throw new RuntimeException("programId create fail");
        }
    }

    @Override
    protected void onRender() {

        int frameWidth = mFrameWidth;
        int frameHeight = mFrameHeight;
        // A frame size must be set before drawing; it is the reference both for the default render
        // size and for flipping Y.
        if (frameWidth <= 0 || frameHeight <= 0) {
            LogUtils.throwDebugError("render size is not valid");
        }
        int renderWidth = mWidth;
        if (renderWidth == -1) {
            renderWidth = frameWidth;
        }
        int renderHeight = mHeight;
        if (renderHeight == -1) {
            renderHeight = frameHeight;
        }

        // Example: frame height 1920, mY 100, render height 500 gives renderY = 1920 - 100 - 500 =
        // 1320, so the area's top edge lies 100 pixels below the frame's top.
        int renderX = mX;
        // 注意viewport的原点是左下角
        int renderY = (frameHeight - mY) - renderHeight;

        GLES20.glViewport(renderX, renderY, renderWidth, renderHeight);

        // Shaders are resolved on every frame, so a setter called between frames takes effect on
        // the next render.
        attachShader();

        // This only happens when no pair has ever been attached; if a later lookup fails,
        // attachShader returns early and the previously linked pair stays in use.
        if (currentVertexShader == null || currentFragmentShader == null) {
            clearColor();
            return;
        }
        GLES20.glUseProgram(mProgramId);
        GLContext.checkOpenGLError();

        onRender(renderWidth, renderHeight);

        // Unbinding the program keeps later GL calls from other renders from running against this
        // one.
        GLES20.glUseProgram(0);
        GLContext.checkOpenGLError();
    }

    /**
     * Clears the viewport to transparent black so a render with no valid shaders leaves an empty
     * area instead of stale pixels.
     */
    protected void clearColor() {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLContext.checkOpenGLError();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLContext.checkOpenGLError();
        LogUtils.throwDebugError("shader is not valid");
    }

    /**
     * 更换shader程序后调用
     *
     * @param programId shader的程序ID
     */
    protected abstract void onProgramChange(int programId);

    /**
     * 获取顶点的渲染坐标， 可以做Shape变换。
     *
     * @return
     */
    protected FloatBuffer getPositionCoordinateBuffer() {
        return mPositionCoordinateBuffer;
    }

    /**
     * 返回纹理坐标顺序
     *
     * @return
     */
    protected FloatBuffer getTextureCoordinateBuffer() {
        return mTextureCoordinateBuffer;
    }


    protected abstract void onRender(int width, int height);

    @Override
    protected void onRelease() {
        // Only shaders that are still valid are unbound, since one freed by its context cannot be
        // detached; the references are cleared either way.
        if (currentVertexShader != null) {
            if (currentVertexShader.isValid()) {
                currentVertexShader.unBindProgram(mProgramId);
            }
            currentVertexShader = null;
        }

        if (currentFragmentShader != null) {
            if (currentFragmentShader.isValid()) {
                currentFragmentShader.unBindProgram(mProgramId);
            }
            currentFragmentShader = null;
        }
        GLES20.glDeleteProgram(mProgramId);
        GLContext.checkOpenGLError();
    }

    /**
     * Later sources overwrite earlier ones, so code beats file beats asset, although each setter
     * already clears the other two.
     */
    private void attachShader() {
        GLContext glContext = GLContext.getCurrentGLContext();
        GLShader vertexShader = null;
        if (!TextUtils.isEmpty(mVertexShaderAssetPath)) {
            vertexShader = glContext.obtainShaderByAsset(mVertexShaderAssetPath);
        }
        if (!TextUtils.isEmpty(mVertexShaderFilePath)) {
            vertexShader = glContext.obtainShaderByFile(mVertexShaderFilePath);
        }
        if (!TextUtils.isEmpty(mVertexShaderCode)) {
            vertexShader = glContext.obtainShaderByCode(mVertexShaderCode);
        }
        // The default code is used only when no source was set or the chosen lookup returned null.
        if (vertexShader == null) {
            vertexShader = glContext.obtainShaderByCode(mDefaultVertexShaderCode);
        }

        GLShader fragmentShader = null;
        if (!TextUtils.isEmpty(mFragmentShaderAssetPath)) {
            fragmentShader = glContext.obtainShaderByAsset(mFragmentShaderAssetPath);
        }
        if (!TextUtils.isEmpty(mFragmentShaderFilePath)) {
            fragmentShader = glContext.obtainShaderByFile(mFragmentShaderFilePath);
        }
        if (!TextUtils.isEmpty(mFragmentShaderCode)) {
            fragmentShader = glContext.obtainShaderByCode(mFragmentShaderCode);
        }
        if (fragmentShader == null) {
            fragmentShader = glContext.obtainShaderByCode(mDefaultFragmentShaderCode);
        }

        if (vertexShader == null || fragmentShader == null) {
            return;
        }
        // The same two shader objects mean the program is already linked with them, so relinking
        // is skipped.
        if (vertexShader == currentVertexShader && fragmentShader == currentFragmentShader) {
            return;
        }
        // The old shaders must be detached before the new ones are bound, or the link would see
        // both pairs.
        if (currentVertexShader != null) {
            currentVertexShader.unBindProgram(mProgramId);
        }
        if (currentFragmentShader != null) {
            currentFragmentShader.unBindProgram(mProgramId);
        }

        currentVertexShader = vertexShader;
        currentFragmentShader = fragmentShader;
        currentFragmentShader.bindProgram(mProgramId);
        currentVertexShader.bindProgram(mProgramId);
        // Linking after binding makes the new pair take effect; onProgramChange then lets the
        // subclass look up attribute and uniform locations against the relinked program.
        GLES20.glLinkProgram(mProgramId);
        GLContext.checkOpenGLError();
        onProgramChange(mProgramId);
    }

    /**
     * 获取渲染X的坐标
     *
     * @return
     */
    public int getX() {
        return mX;
    }

    /**
     * 设置渲染X的坐标
     *
     * @param x
     */
    public void setX(int x) {
        this.mX = x;
    }

    /**
     * 获取渲染Y坐标
     *
     * @return
     */
    public int getY() {
        return mY;
    }

    /**
     * 设置渲染Y坐标
     *
     * @param y
     */
    public void setY(int y) {
        this.mY = y;
    }

    /**
     * 设置渲染宽度 - （窗口坐标）
     *
     * @param width
     */
    public void setWidth(int width) {
        // Pass -1 to go back to using the full frame width.
        this.mWidth = width;

    }

    /**
     * 设置渲染高度 - （窗口坐标）
     *
     * @param height
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    @Override
    public int getFrameHeight() {
        return mFrameHeight;
    }

    @Override
    public void setFrameHeight(int height) {
        this.mFrameHeight = height;
    }

    @Override
    public int getFrameWidth() {
        return mFrameWidth;
    }

    @Override
    public void setFrameWidth(int width) {
        this.mFrameWidth = width;
    }

    @Override
    public void onContextRelease(GLContext context) {
        // The program belongs to that context, so it is released together with it.
        release();
    }

    /**
     * Each shader setter clears the other two sources of the same stage, so only the most recently
     * set source is used.
     */
    public void setFragmentShaderPath(String fragmentShaderFilePath) {
        this.mFragmentShaderFilePath = fragmentShaderFilePath;
        mFragmentShaderAssetPath = null;
        mFragmentShaderCode = null;
    }

    public void setFragmentShaderAssetPath(String fragmentShaderAssetPath) {
        this.mFragmentShaderAssetPath = fragmentShaderAssetPath;
        mFragmentShaderFilePath = null;
        mFragmentShaderCode = null;
    }

    public void setVertexShaderPath(String vertexShaderFilePath) {
        this.mVertexShaderFilePath = vertexShaderFilePath;
        mVertexShaderAssetPath = null;
        mVertexShaderCode = null;
    }

    public void setVertexShaderAssetPath(String vertexShaderAssetPath) {
        this.mVertexShaderAssetPath = vertexShaderAssetPath;
        mVertexShaderFilePath = null;
        mVertexShaderCode = null;
    }

    public void setVertexShaderCode(String vertexShaderCode) {
        this.mVertexShaderCode = vertexShaderCode;
        mVertexShaderFilePath = null;
        mVertexShaderAssetPath = null;
    }

    public void setFragmentShaderCode(String fragmentShaderCode) {
        this.mFragmentShaderCode = fragmentShaderCode;
        mFragmentShaderAssetPath = null;
        mFragmentShaderFilePath = null;
    }

    /**
     * The defaults are used only when no other fragment or vertex source yields a shader, and they
     * are never cleared by the other setters.
     */
    public void setDefaultFragmentShaderCode(String defaultFragmentShaderCode) {
        this.mDefaultFragmentShaderCode = defaultFragmentShaderCode;
    }

    public void setDefaultVertexShaderCode(String defaultVertexShaderCode) {
        this.mDefaultVertexShaderCode = defaultVertexShaderCode;
    }


    /**
     * 放入顶点坐标
     *
     * @param positionCoordinate
     */
    public void putPositionCoordinate(float[] positionCoordinate) {
        if (positionCoordinate == null) {
            return;
        }
        // The buffer is reused when it is large enough and replaced only when the new array needs
        // more capacity.
        if (mPositionCoordinateBuffer == null || mPositionCoordinateBuffer.capacity() < positionCoordinate.length) {
            mPositionCoordinateBuffer = GlUtils.createFloatBuffer(positionCoordinate.length);
        }
        ((Buffer) mPositionCoordinateBuffer).clear();
        // The clear before put starts writing at index 0, and the clear after it rewinds the
        // position to 0 so readers start from the first coordinate.
        mPositionCoordinateBuffer.put(positionCoordinate);
        ((Buffer) mPositionCoordinateBuffer).clear();
    }

    /**
     * 放入纹理顶点坐标
     *
     * @param textureCoordinate
     */
    public void putTextureCoordinate(float[] textureCoordinate) {
        if (textureCoordinate == null) {
            return;
        }
        // Same reuse rule as for the position buffer: a new buffer is made only when the array is
        // longer than the current capacity.
        if (mTextureCoordinateBuffer == null || mTextureCoordinateBuffer.capacity() < textureCoordinate.length) {
            mTextureCoordinateBuffer = GlUtils.createFloatBuffer(textureCoordinate.length);
        }
        ((Buffer) mTextureCoordinateBuffer).clear();
        // The clear before put starts writing at index 0, and the clear after it rewinds so the
        // subclass reads from the start.
        mTextureCoordinateBuffer.put(textureCoordinate);
        ((Buffer) mTextureCoordinateBuffer).clear();
    }
}
