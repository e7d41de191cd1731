/*
 * Draws the input buffer's texture into the output buffer's framebuffer as a full-viewport quad,
 * using a GLSL program built from two shader strings. onDraw runs a fixed sequence: bind the
 * target and enable blending, recompile only if the shader text changed, upload uniforms and
 * vertex attributes, draw a four-vertex triangle strip, then undo the bindings. Locations looked
 * up at compile time are shared by the later steps. The texture matrix and coordinates may be
 * changed between frames.
 */
package com.jalnelix.android.lib.media.mediakit.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Objects;

public class GLShaderFilter extends GLFilter {

    /**
     * Passes the position through unchanged and multiplies each texture coordinate by
     * inputTextureMatrix, keeping xy; with the identity matrix a coordinate like (1,0) stays
     * (1,0).
     */
    public static final String VERTEX_SHADER = "" +
            "precision highp float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform mat4 inputTextureMatrix;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (inputTextureMatrix*vec4(inputTextureCoordinate,0.0,1.0)).xy;\n" +
            "}";

    /**
     * The size uniforms are not read by this body, but onShaderDrawParam sets them each frame so a
     * replacement fragment shader can use them.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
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
            "}";

    /**
     * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right, so a
     * triangle strip covers the whole viewport.
     */
    private static final float RECTANGLE[] = new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
    };

    /**
     * Texture corners paired by index with RECTANGLE, e.g. (-1,-1) samples (0,0).
     */
    private static final float TEXTURE[] = new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f,
    };


    private String vertexShader;
    private String fragmentShader;

    /**
     * Stays -1 until the first compile; loadProgram deletes only a positive id.
     */
    private int programId = -1;
    private int positionLocation = -1;
    private int inputTextureIdLocation = -1;
    private int inputTextureCoordinateLocation = -1;

    private int textureWidthLocation = -1;
    private int textureHeightLocation = -1;
    private int viewWidthLocation = -1;
    private int viewHeightLocation = -1;
    private int inputTextureMatrixLocation = -1;


    private final FloatBuffer positionBuffer;
    private final FloatBuffer inputTextureCoordinateBuffer;
    private final float textureMatrix[] = new float[16];


    /**
     * Shader text used for the current program; loadProgram compares against these to detect a
     * change.
     */
    private String compileVertexShader;
    private String compileFragmentShader;

    public GLShaderFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public GLShaderFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;

        // 8 floats times 4 bytes gives 32 bytes; GL reads vertex data from a direct, native-order
        // buffer, and clear() puts the position back to 0 after put().
        this.positionBuffer = ByteBuffer.allocateDirect(RECTANGLE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.positionBuffer.put(RECTANGLE);
        ((Buffer) this.positionBuffer).clear();

        this.inputTextureCoordinateBuffer = ByteBuffer.allocateDirect(TEXTURE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.inputTextureCoordinateBuffer.put(TEXTURE);
        ((Buffer) this.inputTextureCoordinateBuffer).clear();

        // Identity keeps texture coordinates unchanged until setTextureMatrix is called.
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * loadProgram must precede onShaderDrawParam: glUniform calls affect the program in use, and
     * the locations come from onShaderCompile. The result is always true.
     */
    @Override
    public final boolean onDraw(GLFilterBuffer inputBuffer, GLFilterBuffer outputBuffer) {
        onShaderDrawStart();
        loadProgram();
        onShaderDrawParam();
        onShaderDrawing();
        onShaderDrawEnd();
        return true;
    }


    protected void onShaderDrawStart() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputBuffer.getFrameBufferId());
        GLES20.glViewport(0, 0, outputBuffer.getWidth(), outputBuffer.getHeight());
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending: result = src + dst*(1-srcAlpha), so a source alpha of 0.25
        // keeps 75% of the destination.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * GL returns -1 for names not active in the program, such as ones a custom shader omits;
     * attribute steps skip those, and uniform calls with -1 have no effect.
     */
    protected void onShaderCompile(int programId) {
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        inputTextureCoordinateLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        inputTextureIdLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");

        textureWidthLocation = GLES20.glGetUniformLocation(programId, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(programId, "textureHeight");
        viewWidthLocation = GLES20.glGetUniformLocation(programId, "viewWidth");
        viewHeightLocation = GLES20.glGetUniformLocation(programId, "viewHeight");
        inputTextureMatrixLocation = GLES20.glGetUniformLocation(programId, "inputTextureMatrix");
    }


    protected void onShaderDrawParam() {

        GLES20.glUniform1f(viewWidthLocation, outputBuffer.getWidth());
        GLES20.glUniform1f(viewHeightLocation, outputBuffer.getHeight());
        GLES20.glUniformMatrix4fv(inputTextureMatrixLocation, 1, false, textureMatrix, 0);

        if (positionLocation >= 0) {
            ((Buffer) positionBuffer).position(0);
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,
                    false, 0, positionBuffer);
        }

        if (inputTextureCoordinateLocation >= 0) {
            ((Buffer) inputTextureCoordinateBuffer).position(0);
            GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
            GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT,
                    false, 0, inputTextureCoordinateBuffer);
        }

        GLES20.glUniform1f(textureWidthLocation, inputBuffer.getWidth());
        GLES20.glUniform1f(textureHeightLocation, inputBuffer.getHeight());

        /**Texture to fragment shader*/

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(inputBuffer.getTextureType(), inputBuffer.getTextureId());
        // Points the sampler at unit 0, the unit made active just above.
        GLES20.glUniform1i(inputTextureIdLocation, 0);
    }

    protected void onShaderDrawing() {
        // Four strip vertices form two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected void onShaderDrawEnd() {

        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (inputTextureCoordinateLocation >= 0) {
            GLES20.glDisableVertexAttribArray(inputTextureCoordinateLocation);
        }

        // Releases what onShaderDrawStart and onShaderDrawParam bound and restores the viewport to
        // the canvas size for drawing to the default framebuffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glFlush();
    }

    public void setVertexShader(String vertexShader) {
        this.vertexShader = vertexShader;
    }

    /**
     * Takes effect at the next onDraw, when loadProgram sees the changed text and recompiles.
     */
    public void setFrameShader(String frameShader) {
        this.fragmentShader = frameShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    /**
     * A copy, so editing the result does not change what is drawn.
     */
    public float[] getTextureMatrix() {
        return Arrays.copyOf(textureMatrix, 16);
    }

    /**
     * Values are copied in and sent with transpose false, so they are read in column-major order.
     */
    public void setTextureMatrix(final float textureMatrix[]) {
        if (textureMatrix.length != 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(textureMatrix, 0, this.textureMatrix, 0, 16);
    }

    /**
     * The write is wrapped in a GLFilterParameter passed to requestParameter rather than done
     * here. Eight floats fill the buffer; more than eight overflows it, and fewer leave the
     * remaining earlier values in place.
     */
    public void setTextureCoordinate(final float textureCoordinate[]) {
        requestParameter(new GLFilterParameter() {
            @Override
            public void onFilterParameter() {
                ((Buffer) inputTextureCoordinateBuffer).clear();
                inputTextureCoordinateBuffer.put(textureCoordinate);
            }
        });
    }

    /**
     * Objects.equals tolerates null, so the first call, with both compiled strings null, always
     * compiles; the old program is deleted before a new one replaces it.
     */
    private void loadProgram() {
        if (!Objects.equals(vertexShader, compileVertexShader) ||
                !Objects.equals(fragmentShader, compileFragmentShader)) {
            if (programId > 0) {
                GLUtils.deleteProgram(programId);
            }
            programId = GLUtils.loadProgram(vertexShader, fragmentShader);
            compileVertexShader = vertexShader;
            compileFragmentShader = fragmentShader;
            onShaderCompile(this.programId);
        }
        GLES20.glUseProgram(programId);
    }
}
