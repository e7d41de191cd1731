/*
 * Applies a separable Gaussian blur to a texture in two passes through one offscreen framebuffer.
 * The first pass blurs horizontally from the input into tempTexture[0], and the second blurs
 * vertically from that into tempTexture[1], whose id draw returns. The first draw with a positive
 * radius and a known size creates the shader program, the framebuffer and both textures, and
 * texture storage is reallocated whenever setTextureWidth or setTextureHeight changes the size.
 * setBlurRadius only records the radius and a flag, and draw recomputes the normalized weights
 * from them. The framebuffer bound before draw is restored afterwards, and after release draw
 * returns its input unchanged.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 高斯模糊
 */

public class GaussianBlurRender {
    private static final String    VERTEX_CODE               = "precision highp float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Sums 2*blurRadius+1 taps along directionOffset: the centre is weighted by weights[0], and
     * each pair at distance i by weights[i]. The 101-entry array covers radius 100 at most, and
     * the output alpha is forced to 1.
     */
    private static final String    FRAGMENT_CODE             = "precision highp float;\n" +
            "varying  vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform  float weights[101];\n" +
            "uniform  vec2 directionOffset;\n" +
            "uniform  int blurRadius;\n" +
            "void main() {\n" +
            "    if (blurRadius == 0){\n" +
            "        gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    } else {\n" +
            "        vec3 sum = texture2D(inputImageTexture, textureCoordinate).rgb*weights[0];\n" +
            "        for (int i = 1; i <= blurRadius; i++) {\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate+directionOffset*vec2(i, i)).rgb*weights[i];\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate-directionOffset*vec2(i, i)).rgb*weights[i];\n" +
            "        }\n" +
            "        gl_FragColor = vec4(sum, 1.0);\n" +
            "    }\n" +
            "}";
    /**
     * Length of every weight array: indices 0 through 100, one for each tap distance up to the
     * largest radius setBlurRadius keeps.
     */
    private final int MAX_RADIUS = 101;
    private static final int    VERTEX_SIZE          = 4;
    private static final int    VERTEX_LENGTH        = 2;
    private static final int    COORDINATE_LENGTH    = VERTEX_LENGTH * VERTEX_SIZE;
    /**
     * A full-viewport quad drawn as a triangle strip, bottom-left, bottom-right, top-left,
     * top-right; TEXTURE_COORDINATES pairs each corner with the matching 0..1 texture corner.
     */
    private static final float[] POSITION_COORDINATES = new float[]{
            -1.0f, -1.0f,   // 0
            1.0f, -1.0f,    // 1
            -1.0f, 1.0f,    // 2
            1.0f, 1.0f,     // 3
    };
    private static final float[] TEXTURE_COORDINATES  = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };


    private final double[]      tempWeights  = new double[MAX_RADIUS];
    private final float[]        weightsFloat = new float[MAX_RADIUS];
    /**
     * A direct, native-order buffer of 101 floats at 4 bytes each, as glUniform1fv needs.
     * computeWeights fills it, and draw limits it to radius + 1 before each upload.
     */
    private final FloatBuffer   weightBuffer = ByteBuffer.allocateDirect(4 * MAX_RADIUS).order
            (ByteOrder.nativeOrder()).asFloatBuffer();
    private final TextureProgram textureProgram;
    /**
     * Volatile, like blurSizeChange, so a value written from any thread is seen by the next draw.
     */
    private volatile int blurRadius = 0;
    /**
     * Index 0 receives the horizontal pass and index 1 the final result returned by draw.
     */
    private int[] tempTexture = new int[2];
    private int frameBufferId;
    private int positionLocation = -1;
    private int textureLocation = -1;
    private int textureUniform = -1;
    private int directOffsetLocation;
    private int weightsLocation;
    private int blurRadiusLocation;
    private int textureWidth = 0;
    private int textureHeight = 0;
    private final FloatBuffer     textureLocationBuffer;
    private final FloatBuffer     positionLocationBuffer;
    private final String vertexCode;
    private final String fragmentCode;
    private boolean compiled = false;
    /**
     * Set when either dimension changes; draw then reallocates storage for both temp textures.
     */
    private boolean textureSizeChange = false;
    private volatile boolean blurSizeChange = false;
    private boolean release = false;
    public GaussianBlurRender() {
        textureProgram = new TextureProgram();
        textureLocationBuffer = GlUtils.createFloatBuffer(COORDINATE_LENGTH);
        positionLocationBuffer = GlUtils.createFloatBuffer(COORDINATE_LENGTH);
        // After these puts both buffer positions sit at the end, which is why draw calls clear()
        // before each glVertexAttribPointer so GL reads from the first vertex.
        positionLocationBuffer.put(POSITION_COORDINATES);
        textureLocationBuffer.put(TEXTURE_COORDINATES);
        vertexCode = VERTEX_CODE;
        fragmentCode = FRAGMENT_CODE;
    }

    /**
     * The early return compares against the stored, already clamped value, so a radius above 100
     * set twice is stored and flagged again. Only the upper bound is clamped, and a negative
     * radius makes draw return its input.
     */
    public void setBlurRadius(int radius) {
        if (this.blurRadius == radius) {
            return;
        }
        this.blurRadius = Math.min(radius, 100);
        blurSizeChange = true;
    }

    public int draw(int textureId) {
        if (release)
            return textureId;
        if (blurRadius <= 0)
            return textureId;
        // Without a size the temp textures cannot be given storage, so the input passes through.
        if (textureWidth <= 0 || textureHeight <= 0) {
            return textureId;
        }
        // This must come before the reallocation below, because compileShader generates the
        // texture ids that the reallocation binds. A failed compile leaves compiled false and is
        // retried on every draw.
        compileShader();
        if (!compiled)
            return textureId;
        int width = textureWidth;
        int height = textureHeight;
        // The stored size starts at 0, so the first nonzero width or height also sets this flag,
        // and the textures get storage on the first real draw.
        if (textureSizeChange) {
            textureSizeChange = false;
            for (int tempTexture : this.tempTexture) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTexture);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        int[] frame = new int[1];
        // Saves the caller's framebuffer binding so it can be restored after the second pass.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frame, 0);
        int radius = blurRadius;
        // Weights are recomputed only after setBlurRadius; otherwise the values from the last
        // computation are uploaded as they are.
        if(blurSizeChange){
            blurSizeChange = false;
            radius = Math.max(blurRadius, 0);
            computeWeights(radius);
        }
        // 第一次处理横向
        textureProgram.useProgram();
        ((Buffer) positionLocationBuffer).clear();
        ((Buffer) textureLocationBuffer).clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture[0], 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(positionLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, positionLocationBuffer);
        GLES20.glVertexAttribPointer(textureLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, textureLocationBuffer);
        // 传递权重
        ((Buffer) weightBuffer).position(0);
        ((Buffer) weightBuffer).limit(radius + 1);
        // Only radius + 1 weights are uploaded, starting at weights[0]; for radius 5 that is
        // weights[0..5], and the shader loop reads no further.
        GLES20.glUniform1fv(weightsLocation, radius + 1, weightBuffer);
        GLES20.glUniform1i(blurRadiusLocation, radius);
        // 传递视频数据
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUniform, 0);
        // One texel step along x: for width 720 the offset is about 0.00139, so tap i samples i
        // pixels to the left and right.
        GLES20.glUniform2f(directOffsetLocation, (float) (1.0 / width), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_SIZE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureLocation);
        GLES20.glUseProgram(0);
        // 第二次处理竖向
        textureProgram.useProgram();
        ((Buffer) positionLocationBuffer).clear();
        ((Buffer) textureLocationBuffer).clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        // The second pass writes to the other texture, so it never samples the texture it is
        // rendering into.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tempTexture[1], 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(textureLocation);
        GLES20.glVertexAttribPointer(positionLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, positionLocationBuffer);
        GLES20.glVertexAttribPointer(textureLocation, VERTEX_LENGTH, GLES20.GL_FLOAT, false, 0, textureLocationBuffer);
        // 传递权重
        ((Buffer) weightBuffer).position(0);
        ((Buffer) weightBuffer).limit(radius + 1);
        GLES20.glUniform1fv(weightsLocation, radius + 1, weightBuffer);
        GLES20.glUniform1i(blurRadiusLocation, radius);
        // 传递视频数据
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The input here is the horizontal result, so the two one-dimensional passes together give
        // a two-dimensional blur.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTexture[0]);
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glUniform2f(directOffsetLocation, 0, (float) (1.0 / height));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_SIZE);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureLocation);
        GLES20.glUseProgram(0);
        // Restores the binding saved before the first pass instead of leaving framebuffer 0 bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tempTexture[1];
    }

    /**
     * Builds a Gaussian over tap distances 0..radius with sigma = 0.8 + 0.3*(radius-1). Each
     * weight is divided by the total over all taps, with side weights counted twice because the
     * shader applies each on both sides. For radius 1, sigma is 0.8 and the raw weights are 0.4987
     * and 0.2283. The total is 0.4987 + 2*0.2283 = 0.9553, giving 0.522 and 0.239, which sum back
     * to 1 over the three taps.
     */
    private void computeWeights(int radius) {
        // Radius 0 leaves the buffer unchanged; draw returns early for a radius of 0 or less, so
        // nothing is uploaded then.
        if (radius == 0)
            return;
        double sigma = 0.8f+0.3f*(radius-1.0f);
        double sumOfWeights = 0.0;
        for (int index = 0; index <= radius; index++) {
            double weight = 1.0 / Math.sqrt(2 * Math.PI) / sigma * Math.exp(-Math.pow(index, 2.0)
                    / (2.0 * Math.pow(sigma, 2.0)));
            tempWeights[index] = weight;
            sumOfWeights += weight;
        }
        double correctSumOfWeights = 2.0 * sumOfWeights - tempWeights[0];
        for (int index = 0; index <= radius; index++) {
            weightsFloat[index] = (float) (tempWeights[index] / correctSumOfWeights);
        }
        ((Buffer) weightBuffer).clear();
        // All 101 floats are written. Entries past the radius hold values from an earlier, larger
        // radius or zero, and draw's limit keeps them out of the upload.
        weightBuffer.put(weightsFloat);
    }

    public void setTextureWidth(int textureWidth) {
        if (textureWidth != this.textureWidth) {
            textureSizeChange = true;
        }
        this.textureWidth = textureWidth;
    }

    public void setTextureHeight(int textureHeight) {
        if (textureHeight != this.textureHeight) {
            textureSizeChange = true;
        }
        this.textureHeight = textureHeight;
    }

    /**
     * Runs only once and makes every later draw return its input. Like the other GL calls here, it
     * needs the GL context current on the calling thread.
     */
    public void release() {
        if (release)
            return;
        release = true;
        GlUtils.deleteTextures(tempTexture);
        GlUtils.deleteFramebuffer(frameBufferId);
        textureProgram.releaseProgram();
    }

    private void compileShader() {
        if (compiled)
            return;
        textureProgram.compileShader(vertexCode, fragmentCode);
        int pragram = textureProgram.getProgramId();
        if (pragram <= 0)
            return;
        compiled = true;
        // Both run once, and only after the program id is above 0.
        initLocation(pragram);
        initFrameBuffer();
    }

    private void initFrameBuffer() {
        // 获取前一个FBO
        int[] temp = new int[1];
        // The current binding is read first and restored at the end, so building the framebuffer
        // leaves the caller's binding as it was.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, temp, 0);
        frameBufferId = GlUtils.createFramebuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        // 初始化temptexture
        GLES20.glGenTextures(tempTexture.length, tempTexture, 0);
        for (int textureId : tempTexture) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);// 缩小过滤
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);// 放大过滤
            // Taps near the border fall outside 0..1; clamping to the edge repeats the border
            // texel there instead of wrapping to the far side.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // 还原
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, temp[0]);
    }

    private void initLocation(int pragram) {
        positionLocation = GLES20.glGetAttribLocation(pragram, "position");
        textureLocation = GLES20.glGetAttribLocation(pragram, "inputTextureCoordinate");
        textureUniform = GLES20.glGetUniformLocation(pragram, "inputImageTexture");
        directOffsetLocation = GLES20.glGetUniformLocation(pragram, "directionOffset");
        weightsLocation = GLES20.glGetUniformLocation(pragram, "weights");
        blurRadiusLocation = GLES20.glGetUniformLocation(pragram, "blurRadius");
    }
}
