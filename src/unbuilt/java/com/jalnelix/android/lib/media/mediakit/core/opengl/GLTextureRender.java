/*
 * Draws a GLTexture as one quad into a frame of the given width and height, fitting or cropping it
 * to keep the texture's aspect ratio. onProgramChange caches attribute and uniform locations by
 * their shader names, and onRender uses them on every draw. Before each draw, calculateCoordinates
 * rebuilds the inherited position matrix from the texture and view sizes and the current
 * ScaleType. The texture matrix goes to the shader unchanged, so callers can alter it through
 * getTextureMatrix. If there is no usable texture, the frame is cleared instead of drawn.
 */
package com.jalnelix.android.lib.media.mediakit.core.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;

public class GLTextureRender extends GLRender {


    private GLTexture texture;
    private ScaleType mScaleType = ScaleType.FIT_CENTER;
    private int mPositionCoordinateLocation;
    private int mTextureCoordinateLocation;
    private int mTextureUnitLocation;
    private int mPositionMatrixLocation;
    private int mTextureMatrixLocation;
    private int mInputTextureSizeLocation;
    private int mResolutionSizeLocation;
    /**
     * Scratch matrices that calculateCoordinates resets and refills before every draw, so no
     * arrays are allocated per frame.
     */
    private final float[] modelMatrix;
    private final float[] orthoMatrix;

    private static final String VERTEX_SHADER =
            "precision highp float;\n" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform mat4 pMatrix;\n" +
                    "uniform mat4 tMatrix;\n" +
                    "\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = pMatrix*position;\n" +
                    "    textureCoordinate = (tMatrix * inputTextureCoordinate).xy;\n" +
                    "}";

    /**
     * bound() is 1 only when both coordinates lie in [0,1]. A texture matrix that moves
     * coordinates outside that range therefore yields transparent black rather than clamped or
     * repeated edge pixels.
     */
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform vec2 inputTextureSize;\n" +
                    "float bound(vec2 uv){\n" +
                    "    return float(uv.x>=0.0)*float(uv.x<=1.0) *float(uv.y>=0.0)*float(uv.y<=1.0);\n" +
                    "}\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec4 color  = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    color*=bound(textureCoordinate); \n" +
                    "    gl_FragColor = color;\n" +
                    "}";

    public GLTextureRender() {
        setDefaultVertexShaderCode(VERTEX_SHADER);
        setDefaultFragmentShaderCode(FRAGMENT_SHADER);
        modelMatrix = MatrixUtils.newMatrix();
        orthoMatrix = MatrixUtils.newMatrix();
    }

    @Override
    protected void onRender(final int width, final int height) {
        // A missing, empty or released texture calls clearColor and draws nothing, which also
        // keeps a zero size out of the ratio maths.
        if (texture == null || texture.getTextureWidth() <= 0 || texture.getTextureHeight() <= 0 || texture.isRelease()) {
            clearColor();
            return;
        }
        GLES20.glUniform2f(mResolutionSizeLocation, width, height);
        calculateCoordinates(texture.getTextureWidth(), texture.getTextureHeight(), width, height);
        final FloatBuffer positionCoordinateBuffer = getPositionCoordinateBuffer();
        final FloatBuffer textureCoordinateBuffer = getTextureCoordinateBuffer();
        // clear() resets each buffer's position to 0, so glVertexAttribPointer reads from the
        // first coordinate whatever the buffer's earlier position was.
        positionCoordinateBuffer.clear();
        textureCoordinateBuffer.clear();
        GLContext.checkOpenGLError();
        GLES20.glEnableVertexAttribArray(mPositionCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glEnableVertexAttribArray(mTextureCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glVertexAttribPointer(mPositionCoordinateLocation,
                2, GLES20.GL_FLOAT, false, 0, positionCoordinateBuffer);
        GLContext.checkOpenGLError();
        GLES20.glVertexAttribPointer(mTextureCoordinateLocation,
                2, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
        GLContext.checkOpenGLError();
        GLES20.glUniformMatrix4fv(mPositionMatrixLocation, 1, false, mPositionMatrix, 0);
        GLContext.checkOpenGLError();
        GLES20.glUniformMatrix4fv(mTextureMatrixLocation, 1, false, mTextureMatrix, 0);
        GLContext.checkOpenGLError();
        // Unit 0 is made active before binding, and the sampler is later set to 0 to match; both
        // must change together.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLContext.checkOpenGLError();
        GLES20.glBindTexture(texture.getTextureTarget(), texture.getTextureId());
        GLContext.checkOpenGLError();
        GLES20.glUniform2f(mInputTextureSizeLocation, texture.getTextureWidth(), texture.getTextureHeight());
        GLContext.checkOpenGLError();
        GLES20.glUniform1i(mTextureUnitLocation, 0);
        GLContext.checkOpenGLError();
        // Four vertices as a triangle strip form the single quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLContext.checkOpenGLError();
        // Attributes are disabled and the texture unbound so later draws in the same context do
        // not inherit this state.
        GLES20.glDisableVertexAttribArray(mPositionCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glDisableVertexAttribArray(mTextureCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glBindTexture(texture.getTextureTarget(), 0);
        GLContext.checkOpenGLError();
    }


    @Override
    protected void onProgramChange(final int programId) {
        // These names must match the shader sources; GL returns -1 for a name that is not active,
        // and uniform calls at -1 are ignored.
        mPositionCoordinateLocation = GLES20.glGetAttribLocation(programId, "position");
        mTextureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        mTextureUnitLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        mPositionMatrixLocation = GLES20.glGetUniformLocation(programId, "pMatrix");
        mTextureMatrixLocation = GLES20.glGetUniformLocation(programId, "tMatrix");
        mInputTextureSizeLocation = GLES20.glGetUniformLocation(programId, "inputTextureSize");
        mResolutionSizeLocation = GLES20.glGetUniformLocation(programId, "iResolution");
    }

    private void calculateCoordinates(float textureWidth, float textureHeight, float viewWidth, float viewHeight) {

        MatrixUtils.resetMatrix(modelMatrix);
        MatrixUtils.resetMatrix(orthoMatrix);

        // Ratios stay 0 when a dimension is negative, and a zero orthoRatio means no ortho
        // projection is applied.
        float viewRatio = 0;
        if (viewHeight >= 0 && viewWidth >= 0) {
            viewRatio = viewWidth / viewHeight;
        }
        float textureRatio = 0;
        if (textureHeight >= 0 && textureWidth >= 0) {
            textureRatio = textureWidth / textureHeight;
        }
        float orthoRatio = 0;
        if (textureRatio > 0 && viewRatio > 0) {
            orthoRatio = textureRatio / viewRatio;
        }
        float aspectModel = 1;
        if (orthoRatio > 0) {
            aspectModel = textureRatio;
        } else {
            if (viewRatio > 0) {
                aspectModel = viewRatio;
            }
        }
        // Both scale calls are applied in turn, with the model matrix multiplied by 1/aspectModel
        // and then by aspectModel.
        Matrix.scaleM(modelMatrix, 0, 1 / aspectModel, 1, 1);
        Matrix.scaleM(modelMatrix, 0, aspectModel, 1, 1);
        if (orthoRatio > 0) {
            // Example: a 1920x1080 texture in a 1080x1920 view gives textureRatio 1.78, viewRatio
            // 0.56 and orthoRatio 3.16. FIT_CENTER then sets y to ±3.16, so a quad spanning ±1
            // covers about a third of the height. CENTER_CROP instead sets x to ±0.316, zooming in
            // so that the width is cropped.
            if (mScaleType == ScaleType.FIT_CENTER) {
                if (orthoRatio > 1) {
                    Matrix.orthoM(orthoMatrix, 0, -1, 1, -orthoRatio, orthoRatio, -1, 1);
                } else {
                    Matrix.orthoM(orthoMatrix, 0, -1 / orthoRatio, 1 / orthoRatio, -1, 1, -1, 1);
                }
            } else if (mScaleType == ScaleType.CENTER_CROP) {
                if (orthoRatio > 1) {
                    Matrix.orthoM(orthoMatrix, 0, -1 / orthoRatio, 1 / orthoRatio, -1, 1, -1, 1);
                } else {
                    Matrix.orthoM(orthoMatrix, 0, -1, 1, -orthoRatio, orthoRatio, -1, 1);
                }
            }
        }
        // The product orthoMatrix × modelMatrix is written into mPositionMatrix, which onRender
        // uploads as pMatrix.
        MatrixUtils.multiplyMatrix(mPositionMatrix, orthoMatrix, modelMatrix);
    }

    /**
     * Returns the live array, uploaded as tMatrix on each draw, so changes made to it take effect
     * on the next frame.
     */
    public float[] getTextureMatrix() {
        return mTextureMatrix;
    }

    public void setTexture(final GLTexture texture) {
        this.texture = texture;
    }

    public void setScaleType(ScaleType scaleType) {
        // Null falls back to FIT_CENTER. Any value other than FIT_CENTER and CENTER_CROP applies
        // no ortho projection.
        mScaleType = scaleType == null ? ScaleType.FIT_CENTER : scaleType;
    }

}
