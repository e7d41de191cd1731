/*
 * Draws one textured quad with OpenGL ES 2.0, sampling an optional source texture and applying
 * per-draw style parameters of type E. Callers set the source frame, time, duration and params.
 * Each drawFrame uploads them as uniforms and computes an aspect-fit texture matrix in
 * updateMatrix. It then lets subclasses add uniforms or change the matrices in applyParams,
 * uploads the matrices and draws. Uniform and attribute locations come from bindLocations, which
 * subclasses extend for their own uniforms.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.opengl.Drawable2;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * 渲染器实现
 * @param <E> 渲染参数的类型
 */
public class ParamRenderer<E extends Style> extends Drawable2 {
    private int resolutionLocation;
    private int positionAttribute;
    private int texCoordAttribute;
    private int pMatrixLocation;
    private int tMatrixLocation;
    private int textureSizeLocation;
    private int textureLocation;
    private int timeLocation;
    private int durationLocation;
    private int intensityLocation;
    private int opacityLocation;
    private int time;
    private int duration;
    private TextureFrame source;
    private E params;

    public ParamRenderer() {
        // The vertex stage transforms each position by pMatrix and each texture coordinate by
        // tMatrix, and passes the coordinate on as textureCoordinate.
        setVertexShader("precision highp float;\n" +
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
                "}");
        // The fragment stage samples only when the given texture size is positive on both axes and
        // the coordinate lies in [0, 1]; otherwise it yields transparent black. Alpha is then
        // scaled by iOpacity.
        setFragmentShader("precision highp float;\n" +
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
                "}");
    }

    @Override
    protected final void drawFrame(int viewportWidth, int viewportHeight) {
        // With no params nothing is drawn and the target is only cleared.
        if (params == null) {
            // A fully transparent rectangle.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }
        int width = viewportWidth;
        int height = viewportHeight;

        GLES20.glUniform2f(resolutionLocation, width, height);
        EglManager.checkGlError();

        // Clearing resets each buffer's position, not its data, to 0, so the attribute pointers
        // read from the first vertex. Each vertex uses two floats.
        FloatBuffer position = getVertexBuffer();
        FloatBuffer textureCoordinate = getTextureCoordinateBuffer();

        ((Buffer) position).clear();
        ((Buffer) textureCoordinate).clear();

        GLES20.glEnableVertexAttribArray(positionAttribute);
        EglManager.checkGlError();
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        EglManager.checkGlError();

        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, position);
        EglManager.checkGlError();
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoordinate);
        EglManager.checkGlError();

        // A null source or an already released texture binds texture 0 and reports size 0x0. This
        // makes the fragment shader output transparent.
        GlTexture texture = source == null ? null : source.getRenderTarget();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        EglManager.checkGlError();
        int textureWidth = 0, textureHeight = 0;

        if (texture == null || texture.isReleased()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            EglManager.checkGlError();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
            EglManager.checkGlError();
            textureWidth = texture.getWidth();
            textureHeight = texture.getHeight();
        }
        GLES20.glUniform2f(textureSizeLocation, textureWidth, textureHeight);
        EglManager.checkGlError();
        GLES20.glUniform1i(textureLocation, 0);
        EglManager.checkGlError();
        GLES20.glUniform1f(timeLocation, time);
        EglManager.checkGlError();
        GLES20.glUniform1f(durationLocation, duration);
        EglManager.checkGlError();
        // intensity is sent as iIntensity. The default shader declares no such uniform, so this only
        // takes effect in subclass shaders.
        GLES20.glUniform1f(intensityLocation, params.getIntensity());
        EglManager.checkGlError();
        GLES20.glUniform1f(opacityLocation, params.getOpacity());
        EglManager.checkGlError();

        // updateMatrix and applyParams run after the base uniforms are set and before the matrices
        // are uploaded. A subclass can therefore overwrite any uniform and change projectionMatrix
        // or textureMatrix for this draw.
        updateMatrix(textureWidth, textureHeight, width, height);

        applyParams(params, viewportWidth, viewportHeight, textureWidth, textureHeight);

        GLES20.glUniformMatrix4fv(pMatrixLocation, 1, false, projectionMatrix, 0);
        EglManager.checkGlError();
        GLES20.glUniformMatrix4fv(tMatrixLocation, 1, false, textureMatrix, 0);
        EglManager.checkGlError();

        // The four vertices form a triangle strip covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EglManager.checkGlError();
        GLES20.glDisableVertexAttribArray(positionAttribute);
        EglManager.checkGlError();
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        EglManager.checkGlError();
    }

    /**
     * Builds textureMatrix as translate(0.5) · scale(0.5) · aspect scale · scale(2) ·
     * translate(-0.5), which scales texture coordinates about the centre 0.5 on one axis. A
     * non-positive texture size leaves the identity.
     */
    protected void updateMatrix(float textureWidth, float textureHeight, float viewWidth, float viewHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) {
            MatrixUtils.resetMatrix(textureMatrix);
            return;
        }

        MatrixUtils.resetMatrix(textureMatrix);
        Matrix.translateM(textureMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.scaleM(textureMatrix, 0, 0.5f, 0.5f, 0f);

        // Mapping video to full screen while keeping aspect ratio.
        final float ratio = (textureWidth / textureHeight) / (viewWidth / viewHeight);

        // A texture relatively wider than the view stretches y coordinates, and a taller one
        // stretches x. The image then fits inside the view, with transparent bands where
        // coordinates fall outside [0, 1]. A 200x100 texture in a 100x100 view gives ratio 2, so y
        // spans -0.5 to 1.5 and the image fills the middle half of the height.
        if (ratio < 1.0) {
            Matrix.scaleM(textureMatrix, 0, 1f / ratio, 1f, 0f);
        } else {
            Matrix.scaleM(textureMatrix, 0, 1f, ratio, 0f);
        }

        Matrix.scaleM(textureMatrix, 0, 2f, 2f, 0f);
        Matrix.translateM(textureMatrix, 0, -0.5f, -0.5f, 0f);
    }

    /**
     * Subclass hook, called only when params is non-null. It receives the viewport size first and
     * the source texture size second, and the texture size is 0x0 when there is no usable source.
     */
    protected void applyParams(E param, int display_width, int display_height, int width, int height) {
        // To be overridden.
    }

    @Override
    protected void bindLocations(int mProgram) {
        positionAttribute = GLES20.glGetAttribLocation(mProgram, "position");
        texCoordAttribute = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        resolutionLocation = GLES20.glGetUniformLocation(mProgram, "iResolution");
        pMatrixLocation = GLES20.glGetUniformLocation(mProgram, "pMatrix");
        tMatrixLocation = GLES20.glGetUniformLocation(mProgram, "tMatrix");
        textureSizeLocation = GLES20.glGetUniformLocation(mProgram, "inputTextureSize");
        textureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        timeLocation = GLES20.glGetUniformLocation(mProgram, "iTime");
        durationLocation = GLES20.glGetUniformLocation(mProgram, "iDuration");
        intensityLocation = GLES20.glGetUniformLocation(mProgram, "iIntensity");
        opacityLocation = GLES20.glGetUniformLocation(mProgram, "iOpacity");
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The frame is read only while drawing, so it must still hold its texture then. A released
     * texture is drawn as transparent.
     */
    public void setSource(TextureFrame source) {
        this.source = source;
    }

    /**
     * Besides storing params, copies their image and video references onto this renderer. The
     * remote reference is used when it is non-empty, the local one otherwise.
     */
    public void setParams(E params) {
        this.params = params;

        if (params == null) {
            setLocalImage(null);
            setLocalVideo(null);
        } else {
            if (!TextUtils.isEmpty(params.getRemoteImage())) {
                setRemoteImage(params.getRemoteImage());
            } else {
                setLocalImage(params.getLocalImage());
            }

            if (!TextUtils.isEmpty(params.getRemoteVideo())) {
                setRemoteVideo(params.getRemoteVideo());
            } else {
                setLocalVideo(params.getLocalVideo());
            }
        }
    }

    public E getParams() {
        return params;
    }
}
