/*
 * Keeps one lazily built program that copies a 2D texture into whatever framebuffer is currently
 * bound, stretched over a viewport of the output size. setOutputSize must come before draw, since
 * the viewport reads those fields and they start at 0. Callers pass their own coordinate buffers
 * on each draw, such as the ones from BufferUtils, and the program is left in use after the draw.
 */
package com.jalnelix.android.lib.media.mediakit.camera.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the output viewport, with the vertex and texture coordinates given.
 * The program is built on the first draw, on the thread whose EGL context is current.
 */
public class TextureRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    textureCoordinate = aTextureCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * Stays -1 until the first draw; any value of 0 or less makes draw build the program again and
     * read the three locations from it.
     */
    private int program = -1;
    private int positionLocation;
    private int textureCoordLocation;
    private int textureLocation;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        if (program <= 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
            textureLocation = GLES20.glGetUniformLocation(program, "inputTexture");
        }
        // The viewport starts at the origin and spans the output size; the clear uses whatever
        // clear color is current in the context.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Rewinding to 0 lets the same buffer be passed on every frame even if a caller moved its
        // position; each vertex is read as 2 tightly packed floats (stride 0).
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads unit 0, which is where the texture was just bound.
        GLES20.glUniform1i(textureLocation, 0);
        // Four vertices drawn as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture keep this draw's state from leaking into
        // the next GL user of the context.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
