/*
 * Draws one GL texture onto a quad inside a viewport with a shader program, optionally over a
 * solid background color. Callers set the quad corners, matrices, viewport, texture id and texture
 * size. Each quad or size change reruns updatePosition, which rewrites the texture-coordinate
 * buffer to center-crop the texture when the quad is an axis-aligned rectangle. draw() first runs
 * one queued task, then onDraw compiles the program on demand, looks up shader locations, sets the
 * viewport and paints the background and then the texture through overridable steps. release()
 * frees GL objects and runs init again, so the same object can be reused.
 */
package com.jalnelix.android.lib.media.mediakit.v2.texture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class BaseTextureDrawer implements TextureDrawer {

    /**
     * Passes the sampled color through unchanged.
     */
    public static final String DEFAULT_FRAGMENT_SHADER =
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
     * Transforms each corner by u_matrix and each texture coordinate by t_matrix. onCompileProgram
     * looks up these attribute and uniform names, so replacement shaders must keep them.
     */
    private static final String DEFAULT_VERTEX_SHADER =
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
     * 单个顶点x,y字节大小
     */
    private static final int VERTEX_SIZE = 4;
    /**
     * 顶点x,y 长度
     */
    private static final int VERTEX_LENGTH = 2;
    /**
     * 共四个顶点，8个坐标
     */
    private static final int COORDINATE_LENGTH = 8;
    /**
     * 标准的世界坐标：左下角、右下角、左上角、右上角
     */
    public static final float[] POSITION_COORDINATES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };
    /**
     * 标准的纹理坐标：左下角、右下角、左上角、右上角
     * 纹理坐标：以左下角为原点，竖直向上为Y轴，水平向右为X轴
     */
    private static final float[] TEXTURE_COORDINATES = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * 上层传入到vertex shader的顶点坐标
     */
    private float[] positionCoordinate = new float[8];
    /**
     * Holds the eight quad floats fed to the position attribute. Every put leaves the buffer's
     * position at its end, so onDrawPre clears it before glVertexAttribPointer reads it.
     */
    private FloatBuffer positionCoordinateBuffer;
    /**
     * Holds the eight texture coordinates chosen by updatePosition, either the full texture or a
     * center crop.
     */
    private FloatBuffer textureCoordinateBuffer;
    /**
     * Holds the shaders. Each init replaces it with a fresh instance that uses the default
     * shaders.
     */
    private TextureProgram textureProgram;

    /**
     * These shader locations stay -1 until onCompileProgram reads them after compileProgram()
     * returns true.
     */
    private int positionCoordinateAttribute;
    private int textureCoordinateAttribute;
    private int textureUnitUniform;
    private int positionMatrixUniform;
    private int textureMatrixUniform;

    /**
     * These are uploaded as u_matrix and t_matrix on every draw. The setters copy into these
     * arrays rather than keeping the caller's arrays.
     */
    private float[] positionMatrix;
    private float[] textureMatrix;
    /**
     * The last color given to setBackgroundColor. It survives release(), while the texture made
     * from it does not.
     */
    private int backgroundColor;
    /**
     * 背景纹理
     */
    private int backgroundTextureId = -1;

    /**
     * The texture drawn by onDraw. init sets it to -1, which makes onDraw skip drawing and return
     * -1.
     */
    private int textureId;
    private int textureWidth;
    private int textureHeight;
    /**
     * The viewport in pixels. Width and height also scale the quad into pixels for the crop math,
     * and a zero or negative size makes draw() skip rendering.
     */
    private int x, y;
    private int width, height;

    /**
     * When true, a rectangular quad gets center-cropped texture coordinates. Changing it does not
     * recompute them until the next size or coordinate change.
     */
    private boolean clipTexture = true;

    /**
     * Holds tasks from runOnDraw, guarded by this object's monitor. draw() takes at most one task
     * per call, in insertion order.
     */
    private LinkedList<Runnable> runOnDrawList = new LinkedList<>();

    /**
     * onInit runs from here, so an override runs before the subclass's own field initializers.
     */
    public BaseTextureDrawer() {
        init();
    }

    /**
     * Delegates to the current TextureProgram. release() replaces that program with the default
     * shaders, so custom shaders must be set again afterwards.
     */
    @Override
    public void setVertexShader(String vertexShader) {
        textureProgram.setVertexShader(vertexShader);
    }

    @Override
    public void setVertexShader(Uri uri) {
        textureProgram.setVertexShader(uri);
    }

    @Override
    public void setFragmentShader(String fragmentShader) {
        textureProgram.setFragmentShader(fragmentShader);
    }

    @Override
    public void setFragmentShader(Uri uri) {
        textureProgram.setFragmentShader(uri);
    }

    @Override
    public void setTextureMatrix(float[] matrix) {
        MatrixUtils.copyMatrix(matrix, textureMatrix);
    }

    @Override
    public void getTextureMatrix(float[] textureMatrix) {
        MatrixUtils.copyMatrix(this.textureMatrix, textureMatrix);
    }

    @Override
    public void setTextureSize(int width, int height) {
        // Stores the new size before comparing it with the saved old one, so the hook sees the
        // updated fields. An unchanged size skips the recompute.
        int textureWidth = this.textureWidth;
        int textureHeight = this.textureHeight;
        this.textureWidth = width;
        this.textureHeight = height;
        if (textureWidth != width || textureHeight != height) {
            onTextureSizeChange(width, height);
        }
    }

    @Override
    public void setPositionCoordinates(float[] positionCoordinates) {
        // A null array, or any length other than eight floats, is ignored without error.
        if (positionCoordinates == null || positionCoordinates.length != COORDINATE_LENGTH) {
            return;
        }
        // An identical quad returns early so the texture coordinates are not recomputed.
        if (Arrays.equals(positionCoordinate, positionCoordinates)) {
            return;
        }
        // Copies into the drawer's own array, so later edits to the caller's array have no effect.
        // Then it refills the buffer and reruns the crop math.
        System.arraycopy(positionCoordinates, 0, positionCoordinate, 0, COORDINATE_LENGTH);
        positionCoordinateBuffer.clear();
        positionCoordinateBuffer.put(positionCoordinate);
        updatePosition();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Skips only when the color is unchanged and a texture already exists. After release the
        // id is -1, so the same color is uploaded again.
        if (this.backgroundColor == backgroundColor && backgroundTextureId > 0) {
            return;
        }
        this.backgroundColor = backgroundColor;
        // A 1x1 bitmap of the color becomes a texture that drawBackgroundColor stretches over the
        // whole quad.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(
                Color.argb(
                        Color.alpha(this.backgroundColor),
                        Color.red(this.backgroundColor),
                        Color.green(this.backgroundColor),
                        Color.blue(this.backgroundColor)));
        // The previous background texture is deleted before its id is overwritten, and the bitmap
        // is recycled once uploaded.
        if (backgroundTextureId > 0) {
            GlUtils.deleteTexture(backgroundTextureId);
        }
        backgroundTextureId = GlUtils.loadTexture(bitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public void setViewPort(int x, int y, int width, int height) {
        // Only a change of width or height triggers onViewSizeChange. Moving x or y alone does not
        // recompute texture coordinates.
        int oldWidth = this.width;
        int oldHeight = this.height;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (oldWidth != width || oldHeight != height) {
            onViewSizeChange(width, height);
        }
    }

    @Override
    public void setPositionMatrix(float[] positionMatrix) {
        // Anything but a 16-float array is ignored, and an equal matrix skips the copy.
        if (positionMatrix == null || positionMatrix.length != 16) {
            return;
        }
        if (Arrays.equals(positionMatrix, this.positionMatrix)) {
            return;
        }
        System.arraycopy(positionMatrix, 0, this.positionMatrix, 0, 16);
    }

    protected int getX() {
        return x;
    }

    protected int getY() {
        return y;
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    /**
     * Both size hooks rerun updatePosition, so an override must call super to keep the crop
     * current.
     */
    protected void onViewSizeChange(int width, int height) {
        updatePosition();
    }

    protected void onTextureSizeChange(int width, int height) {
        updatePosition();
    }

    /**
     * Center-crops when the quad is an axis-aligned rectangle, clipping is on and all sizes are
     * positive. Otherwise it uses the full 0..1 texture.
     */
    private void updatePosition() {
        boolean rect = true;
        // Index pairs are bottom-left (0,1), bottom-right (2,3), top-left (4,5) and top-right
        // (6,7). The quad is a rectangle when the left x values match, the right x values match,
        // the bottom y values match and the top y values match.
        if (positionCoordinate[0] != positionCoordinate[4]
                || positionCoordinate[2] != positionCoordinate[6]
                || positionCoordinate[3] != positionCoordinate[1]
                || positionCoordinate[5] != positionCoordinate[7]) {
            rect = false;
        }

        if (rect && clipTexture) {
            // Converts the quad's span in normalized device coordinates to pixels. For example,
            // the default -1..1 quad in a 1080-wide viewport gives (1 - -1) / 2 * 1080 = 1080.
            float viewWidth = (positionCoordinate[2] - positionCoordinate[0]) / 2 * width;
            float viewHeight = (positionCoordinate[5] - positionCoordinate[3]) / 2 * height;
            if (textureHeight > 0 && textureWidth > 0 && viewWidth > 0 && viewHeight > 0) {
                float textureRatio = 1.0f * textureWidth / textureHeight;
                float viewRatio = 1.0f * viewWidth / viewHeight;
                float currentTextureCoordinate[] = new float[8];
                // A texture wider than the view trims equal strips from the left and right. For
                // example, 1920x1080 (ratio 1.778) in a 1080x1080 view gives xcut = (1 - 1 /
                // 1.778) / 2 = 0.21875, so x runs from 0.21875 to 0.78125.
                if (textureRatio > viewRatio) {
                    float xcut = (1.0f - viewRatio / textureRatio) / 2;
                    currentTextureCoordinate[0] = xcut;
                    currentTextureCoordinate[1] = 0.0f;

                    currentTextureCoordinate[2] = 1.0f - xcut;
                    currentTextureCoordinate[3] = 0.0f;

                    currentTextureCoordinate[4] = xcut;
                    currentTextureCoordinate[5] = 1.0f;

                    currentTextureCoordinate[6] = 1.0f - xcut;
                    currentTextureCoordinate[7] = 1.0f;
                } else {
                    // Otherwise the texture is relatively taller, so the top and bottom are
                    // trimmed. For example, 1080x1920 (ratio 0.5625) in a square view gives ycut =
                    // (1 - 0.5625) / 2 = 0.21875.
                    float ycut = (1.0f - textureRatio / viewRatio) / 2;

                    currentTextureCoordinate[0] = 0.0f;
                    currentTextureCoordinate[1] = ycut;

                    currentTextureCoordinate[2] = 1.0f;
                    currentTextureCoordinate[3] = ycut;

                    currentTextureCoordinate[4] = 0.0f;
                    currentTextureCoordinate[5] = 1.0f - ycut;

                    currentTextureCoordinate[6] = 1.0f;
                    currentTextureCoordinate[7] = 1.0f - ycut;
                }

                textureCoordinateBuffer.clear();
                textureCoordinateBuffer.put(currentTextureCoordinate);

                Log.i("TAG", " current texture coordinate: " + Arrays.toString(currentTextureCoordinate));
                // Returns here so the full-texture fallback below does not overwrite the cropped
                // coordinates.
                return;
            }
        }
        // This fallback is used for non-rectangular quads, clipping turned off, or any zero size,
        // as right after init.
        textureCoordinateBuffer.clear();
        textureCoordinateBuffer.put(TEXTURE_COORDINATES);
    }

    @Override
    public void setClipTexture(boolean clipTexture) {
        this.clipTexture = clipTexture;
    }

    @Override
    public final int draw() {
        // At most one queued task runs per call, inside the lock, so a runOnDraw call from another
        // thread waits while it runs. Further tasks wait for later draws.
        synchronized (this) {
            if (!runOnDrawList.isEmpty()) {
                runOnDrawList.removeFirst().run();
            }
        }
        // With no viewport size yet, nothing is drawn and the current texture id is passed
        // through.
        if (width <= 0 || height <= 0) {
            return textureId;
        }
        return onDraw();
    }

    @Override
    public void runOnDraw(Runnable runnable) {
        // Null tasks are dropped. Others are appended under the same lock that draw() uses.
        if (runnable == null) {
            return;
        }
        synchronized (this) {
            runOnDrawList.addLast(runnable);
        }
    }

    /**
     * Reads locations by the default shaders' names. A custom shader that lacks one of these names
     * gets -1 for it.
     */
    protected void onCompileProgram(int programId) {
        positionCoordinateAttribute = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateAttribute = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureUnitUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        positionMatrixUniform = GLES20.glGetUniformLocation(programId, "u_matrix");
        textureMatrixUniform = GLES20.glGetUniformLocation(programId, "t_matrix");
    }

    protected int onDraw() {
        // With no texture set yet (init leaves -1), there is nothing to draw.
        if (textureId <= 0) {
            return -1;
        }
        // Locations are read again whenever compileProgram() returns true, before useProgram is
        // attempted.
        if (textureProgram.compileProgram()) {
            onCompileProgram(textureProgram.getProgramId());
        }
        if (!textureProgram.useProgram()) {
            return -1;
        }
        // The order matters: buffers are rewound, the viewport is set and the background is drawn
        // first so the texture lands on top. Then the texture is bound, drawn and its attributes
        // disabled.
        onDrawPre();
        onDrawPort();
        drawBackgroundColor();

        onDraw(textureId);
        onDrawPost();
        onDrawOver();
        return textureId;
    }

    private void drawBackgroundColor() {
        // Either no background color has been set or release() removed it.
        if (backgroundTextureId < 0) {
            return;
        }
        // Uses the same quad, texture coordinates and matrices as the main texture, so the color
        // covers exactly the area the texture will.
        int textureUnit = getTextureUnit();
        GLES20.glEnableVertexAttribArray(positionCoordinateAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordinateAttribute);
        GLES20.glVertexAttribPointer(positionCoordinateAttribute, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, positionCoordinateBuffer);
        GLES20.glVertexAttribPointer(textureCoordinateAttribute, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
        GLES20.glUniformMatrix4fv(positionMatrixUniform, 1, false, positionMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(getTextureTarget(), backgroundTextureId);
        GLES20.glUniform1i(textureUnitUniform, textureUnit);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionCoordinateAttribute);
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute);
    }

    protected void onDrawPort() {
        if (width < 0 || height < 0) {
            return;
        }
        GLES20.glViewport(x, y, width, height);
    }

    protected void onDrawPre() {
        // put() leaves each buffer's position at its end. clear() resets it to 0 so the attribute
        // pointers read all eight floats from the start.
        positionCoordinateBuffer.clear();
        textureCoordinateBuffer.clear();
    }

    /**
     * Only binds state here, because the quad is drawn in onDrawPost. A subclass can set extra
     * uniforms between the two steps.
     */
    protected void onDraw(int textureId) {
        int textureUnit = getTextureUnit();
        GLES20.glEnableVertexAttribArray(positionCoordinateAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordinateAttribute);
        GLES20.glVertexAttribPointer(positionCoordinateAttribute, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, positionCoordinateBuffer);
        GLES20.glVertexAttribPointer(textureCoordinateAttribute, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
        // transpose must be false in OpenGL ES 2.0.
        GLES20.glUniformMatrix4fv(positionMatrixUniform, 1, false, positionMatrix, 0);
        GLES20.glUniformMatrix4fv(textureMatrixUniform, 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        // The sampler uniform takes the unit index from getTextureUnit, matching the
        // glActiveTexture call above.
        GLES20.glUniform1i(textureUnitUniform, textureUnit);
    }

    protected void onDrawPost() {
        // Four vertices in bottom-left, bottom-right, top-left, top-right order form the quad's
        // two triangles as a strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void onDrawOver() {
        GLES20.glDisableVertexAttribArray(positionCoordinateAttribute);
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute);
    }

    /**
     * Both draws activate GL_TEXTURE0 plus this value.
     */
    protected int getTextureUnit() {
        return 0;
    }

    /**
     * Both the background bind and the texture bind use this target.
     */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Releases the program and drops queued tasks without running them. onRelease then frees
     * subclass resources, and init restarts with default shaders, the default quad, a -1 texture
     * id and a zero viewport.
     */
    @Override
    public final void release() {
        textureProgram.release();
        synchronized (this) {
            runOnDrawList.clear();
        }
        onRelease();
        init();
    }

    protected void onRelease() {
        GlUtils.deleteTexture(backgroundTextureId);
        backgroundTextureId = -1;
    }

    /**
     * release() also runs this, after onRelease.
     */
    private final void init() {
        textureProgram = new TextureProgram();
        textureProgram.setVertexShader(DEFAULT_VERTEX_SHADER);
        textureProgram.setFragmentShader(DEFAULT_FRAGMENT_SHADER);
        positionMatrix = MatrixUtils.newMatrix();
        textureMatrix = MatrixUtils.newMatrix();
        //左下角，右下角，左上角使用纹理，然后组成两个三角形
        textureCoordinateBuffer = GlUtils.createFloatBuffer(8);
        positionCoordinateBuffer = GlUtils.createFloatBuffer(8);
        // Seeds the new buffer with the current quad, because setPositionCoordinates below returns
        // early when that quad already equals the default.
        positionCoordinateBuffer.put(positionCoordinate);
        // Resets the quad to the full default square. Any quad set before a release is lost.
        setPositionCoordinates(POSITION_COORDINATES);
        // Texture coordinates start at the full texture, whatever updatePosition chose.
        textureCoordinateBuffer.clear();
        textureCoordinateBuffer.put(TEXTURE_COORDINATES);
        // A zero viewport makes draw() a pass-through until setViewPort is called.
        textureId = -1;
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        positionCoordinateAttribute = -1;
        textureCoordinateAttribute = -1;
        textureUnitUniform = -1;
        positionMatrixUniform = -1;
        textureMatrixUniform = -1;
        // This subclass hook is also reached from the constructor.
        onInit();
    }

    protected void onInit() {
    }
}
