/*
 * Draws one video frame's texture as a full-view quad with a pluggable shader program.
 * setShaderEffect chooses the shader source, and setVideoFrame, setEffectTimeMs and setDurationMs
 * feed per-frame inputs. On each onRender the default uniforms and a fit-center texture matrix are
 * set first, then the onShaderEffectRender hook runs, and only then are the matrices uploaded and
 * the quad drawn. Subclasses use that hook and onProgramChange to add their own uniforms.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLContext;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLRender;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;

public class ShaderEffectRender<E extends ShaderEffect> extends GLRender {

    /**
     * pMatrix places the quad, while tMatrix remaps its texture coordinates; the default texture
     * matrix can push them outside 0..1.
     */
    private static final String VERTEX_SHADER = "" +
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
            "    textureCoordinate = (tMatrix*inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * A fragment samples the input only when the texture size is positive and the coordinate lies
     * inside 0..1; otherwise it stays transparent black. Alpha is then multiplied by iOpacity.
     * This default source declares no iIntensity, so that location resolves to -1 here.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 inputTextureSize;\n" +
            "uniform vec2 iResolution;\n" +
            "uniform float iTime;\n" +
            "uniform float iDuration;\n" +
            "uniform float iOpacity;\n" +
            "\n" +
            "\n" +
            "\n" +
            "bool bound(vec2 uv){\n" +
            "    return all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)));\n" +
            "}\n" +
            "\n" +
            "bool validSize(vec2 uv){\n" +
            "    return all(greaterThan(inputTextureSize, vec2(0.0)));\n" +
            "}\n" +
            "\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color  = vec4(0.0);\n" +
            "    if (validSize(inputTextureSize) && bound(textureCoordinate)){\n" +
            "        color  = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    }\n" +
            "    color.a = color.a*iOpacity;\n" +
            "    gl_FragColor = color;\n" +
            "}";

    /**
     * Copied into a local at the start of the texture step, so the same frame is used for the
     * whole draw.
     */
    private VideoFrame videoFrame;
    /** Shader相关属性 */
    private int mPositionCoordinateLocation;
    private int mTextureCoordinateLocation;
    private int mResolutionSizeLocation;
    private int mPositionMatrixLocation;
    private int mTextureMatrixLocation;
    private int mInputTextureSizeLocation;
    private int mInputImageTextureLocation;
    private int mTimeLocation;
    private int mDurationLocation;
    private int mIntensityLocation;
    private int mOpacityLocation;

    /**
     * A null effect makes onRender clear the target and draw nothing.
     */
    private E shaderEffect;
    /**
     * Time and duration are kept as integer milliseconds and uploaded as floats to iTime and
     * iDuration.
     */
    private int mEffectTimeMs;
    private int mDurationMs;

    /**
     * These defaults stay in effect until setShaderEffect supplies its own code or path.
     */
    public ShaderEffectRender() {
        setDefaultVertexShaderCode(VERTEX_SHADER);
        setDefaultFragmentShaderCode(FRAGMENT_SHADER);
    }

    @Override
    protected final void onRender(int width, int height) {
        // With no effect the target is cleared to fully transparent instead of left with stale
        // content.
        if (shaderEffect == null) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }

        /** 将Shader画布大小设置为View大小 */
        GLES20.glUniform2f(mResolutionSizeLocation, width, height);
        GLContext.checkOpenGLError();

        FloatBuffer positionCoordinateBuffer = getPositionCoordinateBuffer();
        FloatBuffer textureCoordinateBuffer = getTextureCoordinateBuffer();
        // clear() only rewinds position to 0 without erasing data, so glVertexAttribPointer reads
        // the buffers from their first vertex.
        positionCoordinateBuffer.clear();
        textureCoordinateBuffer.clear();

        /** 开启顶点坐标属性和纹理坐标属性 */
        GLES20.glEnableVertexAttribArray(mPositionCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glEnableVertexAttribArray(mTextureCoordinateLocation);
        GLContext.checkOpenGLError();
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(mPositionCoordinateLocation, 2, GLES20.GL_FLOAT, false , 0, positionCoordinateBuffer);
        GLContext.checkOpenGLError();
        GLES20.glVertexAttribPointer(mTextureCoordinateLocation, 2,GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
        GLContext.checkOpenGLError();

        VideoFrame videoFrame = this.videoFrame;
        GLTexture texture = videoFrame == null ? null : videoFrame.getTexture();
        int textureWidth = 0;
        int textureHeight = 0;

        // The input frame always uses unit 0, matching the sampler value set below; subclasses
        // bind extra textures on other units.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLContext.checkOpenGLError();
        if (texture != null && !texture.isRelease()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
            GLContext.checkOpenGLError();

            textureWidth = texture.getTextureWidth();
            textureHeight = texture.getTextureHeight();
        } else {
            // With no live texture, unit 0 is unbound and the size stays 0x0, so the shader's size
            // check fails and the output is transparent.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLContext.checkOpenGLError();
        }
        GLES20.glUniform2f(mInputTextureSizeLocation, textureWidth, textureHeight);
        GLContext.checkOpenGLError();
        GLES20.glUniform1i(mInputImageTextureLocation, 0);
        GLContext.checkOpenGLError();
        GLES20.glUniform1f(mTimeLocation, mEffectTimeMs);
        GLContext.checkOpenGLError();
        GLES20.glUniform1f(mDurationLocation, mDurationMs);
        GLContext.checkOpenGLError();
        // The default program has no iIntensity, and OpenGL ignores uniform calls at location -1,
        // so this matters only for custom shaders that declare it.
        GLES20.glUniform1f(mIntensityLocation, shaderEffect.getIntensity());
        GLContext.checkOpenGLError();
        GLES20.glUniform1f(mOpacityLocation, shaderEffect.getOpacity());
        GLContext.checkOpenGLError();

        // 填充默认的纹理Matrix
        calculateDefaultTextureMatrix(textureWidth, textureHeight, width, height);

        // The hook runs after the default texture matrix is computed and before both matrices are
        // uploaded, so any matrix changes it makes reach this draw.
        onShaderEffectRender(shaderEffect, width, height, textureWidth, textureHeight);
        /** 将各个矩阵传给Shader */
        GLES20.glUniformMatrix4fv(mPositionMatrixLocation, 1, false, mPositionMatrix, 0);
        GLContext.checkOpenGLError();
        GLES20.glUniformMatrix4fv(mTextureMatrixLocation, 1, false, mTextureMatrix, 0);
        GLContext.checkOpenGLError();
        // Four vertices as a triangle strip form the single quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLContext.checkOpenGLError();
        /** 关闭顶点坐标属性和纹理坐标属性 */
        GLES20.glDisableVertexAttribArray(mPositionCoordinateLocation);
        GLContext.checkOpenGLError();
        GLES20.glDisableVertexAttribArray(mTextureCoordinateLocation);
        GLContext.checkOpenGLError();
    }

    /**
     * Builds a fit-center mapping: coordinates are centred, stretched on the axis where the
     * texture is relatively narrower, then shifted back, so u = 0.5 + (v - 0.5) * k. For a
     * 1000x1000 texture in a 2000x1000 view, ratio = 1 / 2 = 0.5 and k = 2 on x, so only v in
     * 0.25..0.75 maps into the texture and the sides fall outside it, drawing transparent. With an
     * unknown size (<= 0) the matrix stays identity.
     */
    protected void calculateDefaultTextureMatrix(float textureWidth, float textureHeight, float viewWidth, float viewHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            MatrixUtils.resetMatrix(mTextureMatrix);
        } else {
            MatrixUtils.resetMatrix(mTextureMatrix);
            Matrix.translateM(mTextureMatrix, 0, 0.5f, 0.5f, 0);
            Matrix.scaleM(mTextureMatrix, 0, 0.5f, 0.5f, 0);
            float viewRatio = viewWidth/viewHeight;
            float textureRatio = textureWidth/textureHeight;
            float ratio = textureRatio/viewRatio;
            if (ratio < 1) {
                Matrix.scaleM(mTextureMatrix, 0, 1/ratio, 1f, 0);
            } else {
                Matrix.scaleM(mTextureMatrix, 0, 1f, ratio, 0);
            }
            Matrix.scaleM(mTextureMatrix, 0, 2f, 2f, 0);
            Matrix.translateM(mTextureMatrix, 0, -0.5f, -0.5f, 0);
        }
    }

    /**
     * Per-frame hook for subclasses to set extra uniforms or adjust the matrices; the default
     * program is already active and unit 0 is bound.
     */
    protected void onShaderEffectRender(E shaderEffect, int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
    }

    protected void onShaderEffectRenderEnd() {

    }

    @Override
    protected void onProgramChange(int glProgram) {
        mPositionCoordinateLocation  = GLES20.glGetAttribLocation(glProgram, "position");
        mTextureCoordinateLocation   = GLES20.glGetAttribLocation(glProgram, "inputTextureCoordinate");
        mResolutionSizeLocation      = GLES20.glGetUniformLocation(glProgram, "iResolution");
        mPositionMatrixLocation      = GLES20.glGetUniformLocation(glProgram, "pMatrix");
        mTextureMatrixLocation       = GLES20.glGetUniformLocation(glProgram, "tMatrix");
        mInputTextureSizeLocation    = GLES20.glGetUniformLocation(glProgram, "inputTextureSize");
        mInputImageTextureLocation   = GLES20.glGetUniformLocation(glProgram, "inputImageTexture");
        mTimeLocation                = GLES20.glGetUniformLocation(glProgram, "iTime");
        mDurationLocation            = GLES20.glGetUniformLocation(glProgram, "iDuration");
        mIntensityLocation           = GLES20.glGetUniformLocation(glProgram, "iIntensity");
        mOpacityLocation             = GLES20.glGetUniformLocation(glProgram, "iOpacity");
    }


    /**
     * Milliseconds, passed unchanged to iTime on the next render.
     */
    public void setEffectTimeMs(int timeMs) {
        mEffectTimeMs = timeMs;
    }

    public void setDurationMs(int durationTimeMs) {
        mDurationMs = durationTimeMs;
    }

    public void setVideoFrame(VideoFrame srcFrame) {
        this.videoFrame = srcFrame;
    }

    /**
     * For each stage, inline shader code wins over a path when it is non-empty. A null effect sets
     * both paths to null. The effect is stored before the shader source changes, so the next
     * render already sees it.
     */
    public void setShaderEffect(E shaderEffect) {
        this.shaderEffect = shaderEffect;
        // 设置shader代码
        if (shaderEffect == null) {
            setVertexShaderPath(null);
            setFragmentShaderPath(null);
        } else {
            if (!TextUtils.isEmpty(shaderEffect.getVertexShaderCode())) {
                setVertexShaderCode(shaderEffect.getVertexShaderCode());
            } else {
                setVertexShaderPath(shaderEffect.getVertexShaderPath());
            }
            if (!TextUtils.isEmpty(shaderEffect.getFragmentShaderCode())) {
                setFragmentShaderCode(shaderEffect.getFragmentShaderCode());
            } else {
                setFragmentShaderPath(shaderEffect.getFragmentShaderPath());
            }
        }
    }

    public E getShaderEffect() {
        return shaderEffect;
    }
}
