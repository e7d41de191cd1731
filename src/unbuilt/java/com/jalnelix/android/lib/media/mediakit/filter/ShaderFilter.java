/*
 * Draws the input target's texture onto a quad that fills the output framebuffer, using one GL
 * program built from two shader source strings. Each process call binds the output and enables
 * premultiplied-alpha blending, rebuilds the program only when a source string changed, uploads
 * sizes, the texture transform and the quad, and draws. It then unbinds everything and resets the
 * viewport to the renderer's output size. The default shaders copy a GL_TEXTURE_2D texture
 * unchanged; subclasses swap the fragment source through setFragmentShader.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

public class ShaderFilter extends Filter {

    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * One texture coordinate per corner above, so the whole 0..1 range of the texture spans the
     * quad before the matrix is applied.
     */
    private static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private String vertexShader;
    private String fragmentShader;
    /**
     * Null until the first program is built, so the first ensureProgram call always compiles.
     */
    private String lastVertexShader;
    private String lastFragmentShader;
    /**
     * -1 until a program exists; ensureProgram deletes the old program only when this is above 0.
     */
    private int programId = -1;
    private int positionLocation = -1;
    private int textureLocation = -1;
    private int texCoordLocation = -1;
    private int textureWidthLocation = -1;
    private int textureHeightLocation = -1;
    private int viewWidthLocation = -1;
    private int viewHeightLocation = -1;
    private int matrixLocation = -1;
    /**
     * Identity by default; the vertex shader multiplies each texture coordinate by it.
     */
    private final float[] transformMatrix = new float[16];
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;


    public ShaderFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        // A direct buffer in native byte order, as GL needs for client-side arrays: 8 floats of 4
        // bytes each make 32 bytes. clear() resets the position to 0 after put without erasing
        // data.
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS);
        vertexBuffer.clear();
        texCoordBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(TEXTURE_COORDS);
        texCoordBuffer.clear();
        Matrix.setIdentityM(transformMatrix, 0);
    }

    public ShaderFilter() {
        this("precision highp float;\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 inputTextureCoordinate;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform mat4 inputTextureMatrix;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = (inputTextureMatrix*vec4(inputTextureCoordinate,0.0,1.0)).xy;\n" +
                        "}",
                "precision highp float;\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform  float textureWidth;\n" +
                        "uniform  float textureHeight;\n" +
                        "uniform  float viewWidth;\n" +
                        "uniform  float viewHeight;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "    gl_FragColor = textureColor;\n" +
                        "}");
    }

    @Override
    public final boolean process(RenderTarget input, RenderTarget output) {
        // ensureProgram must come before binding, because glUniform calls apply to the program in
        // use and the locations come from queryLocations.
        setupRenderState();
        ensureProgram();
        bindUniformsAndAttributes();
        drawQuad();
        restoreRenderState();
        return true;
    }

    protected void setupRenderState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTarget.getFramebufferId());
        GLES20.glViewport(0, 0, outputTarget.getWidth(), outputTarget.getHeight());
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA lays premultiplied colours over what the target
        // already holds.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    protected void queryLocations(int programId) {
        // Names a shader does not declare give -1. GL ignores glUniform calls at -1, so a fragment
        // shader may leave out any uniform; attribute locations are checked before use.
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        textureWidthLocation = GLES20.glGetUniformLocation(programId, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(programId, "textureHeight");
        viewWidthLocation = GLES20.glGetUniformLocation(programId, "viewWidth");
        viewHeightLocation = GLES20.glGetUniformLocation(programId, "viewHeight");
        matrixLocation = GLES20.glGetUniformLocation(programId, "inputTextureMatrix");
    }

    protected void bindUniformsAndAttributes() {
        GLES20.glUniform1f(viewWidthLocation, outputTarget.getWidth());
        GLES20.glUniform1f(viewHeightLocation, outputTarget.getHeight());
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, transformMatrix, 0);
        // Skipped when the attribute is absent, since -1 is not a valid array index.
        if (positionLocation >= 0) {
            vertexBuffer.position(0);
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        }
        if (texCoordLocation >= 0) {
            texCoordBuffer.position(0);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        }
        GLES20.glUniform1f(textureWidthLocation, inputTarget.getWidth());
        GLES20.glUniform1f(textureHeightLocation, inputTarget.getHeight());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The target comes from the input, so an OES input binds as GL_TEXTURE_EXTERNAL_OES; the
        // sampler reads unit 0.
        GLES20.glBindTexture(inputTarget.getTextureTarget(), inputTarget.getTextureId());
        GLES20.glUniform1i(textureLocation, 0);
    }

    protected void drawQuad() {
        // Four vertices as a triangle strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void restoreRenderState() {
        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (texCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordLocation);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Resets the viewport to the renderer's output size so later drawing into the default
        // framebuffer covers the whole output.
        GLES20.glViewport(0, 0, renderer.getOutputWidth(), renderer.getOutputHeight());
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glFlush();
    }

    public void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public void setTransformMatrix(float[] matrix) {
        // Needs exactly 16 floats in column-major order, as glUniformMatrix4fv expects with
        // transpose false. The values are copied in.
        if (matrix.length != 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, this.transformMatrix, 0, 16);
    }

    // rebuilds the program only when a shader source has changed
    private void ensureProgram() {
        // Objects.equals accepts nulls. After setFragmentShader changes the source, the next
        // process call deletes the old program and compiles a new one.
        if (!Objects.equals(this.vertexShader, this.lastVertexShader) ||
                !Objects.equals(this.fragmentShader, this.lastFragmentShader)) {
            int lastProgramId = programId;
            if (lastProgramId > 0) {
                GlUtils.deleteProgram(lastProgramId);
            }

            programId = GlUtils.createProgram(
                    vertexShader,
                    fragmentShader
            );
            lastVertexShader = vertexShader;
            lastFragmentShader = fragmentShader;
            queryLocations(programId);
        }
        // Called on every pass because restoreRenderState sets the program back to 0.
        GLES20.glUseProgram(programId);
    }
}
