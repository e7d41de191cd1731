/*
 * Runs a per-pixel GLSL program over the input texture, then applies the three effects in order:
 * smoothing, whitening, ruddiness. The constructor hands the shader code to the base class, and
 * onCompileShader looks up the uniform locations once the program is built. Each onDraw then
 * uploads the texel step and the current levels. The setters only store the levels, so a change
 * takes effect at the next draw.
 */
package com.jalnelix.android.lib.media.mediakit.camera.beauty;

import android.opengl.GLES20;

/**
 * Beauty filter on the camera frame: smoothing (an edge-keeping blur, so skin softens while edges
 * stay), whitening (a log curve that lifts dark tones more than bright ones) and ruddiness (more
 * red and saturation). Each level runs from 0 (off) to 1.
 */
public class BeautyFilter extends GLTextureFilter {
    /**
     * Positions each vertex by u_matrix and moves its texture coordinate by t_matrix, of which
     * only x and y are used.
     */
    private static final String VERTEX_SHADER = "precision mediump float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 u_matrix;\n" +
            "uniform mat4 t_matrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = u_matrix * position;\n" +
            "    textureCoordinate = (t_matrix * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * Samples 16 neighbours, at 4 and 8 texels out in eight directions 45 degrees apart. Each
     * neighbour is weighted by colour closeness divided by its ring number, so an identical colour
     * weighs 1 on the inner ring and 0.5 on the outer one, while a very different colour weighs
     * almost 0. The smoothing level then blends the centre towards that average.
     */
    private static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform float smoothing;\n" +
            "uniform float whitening;\n" +
            "uniform float ruddiness;\n" +
            "void main() {\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            // neighbours on two rings of eight, weighted by how close their colour is to the centre's
            "    vec3 sum = centre.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float angle = float(i) * 0.7853982;\n" +
            "        vec2 direction = vec2(cos(angle), sin(angle)) * singleStepOffset;\n" +
            "        for (int r = 1; r <= 2; r++) {\n" +
            "            vec3 neighbour = texture2D(inputImageTexture, textureCoordinate + direction * float(r) * 4.0).rgb;\n" +
            "            vec3 difference = neighbour - centre.rgb;\n" +
            "            float weight = exp(-dot(difference, difference) * 40.0) / float(r);\n" +
            "            sum += neighbour * weight;\n" +
            "            weightSum += weight;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 colour = mix(centre.rgb, sum / weightSum, smoothing);\n" +
            "    float lift = max(whitening, 0.001) * 4.0;\n" +
            "    colour = mix(colour, log(colour * lift + 1.0) / log(lift + 1.0), step(0.001, whitening));\n" +
            "    float luma = dot(colour, vec3(0.299, 0.587, 0.114));\n" +
            "    colour = mix(vec3(luma), colour, 1.0 + 0.3 * ruddiness);\n" +
            "    colour.r += 0.08 * ruddiness * (1.0 - colour.r);\n" +
            "    gl_FragColor = vec4(clamp(colour, 0.0, 1.0), centre.a);\n" +
            "}";

    /**
     * These stay -1 until the program compiles. OpenGL ignores a glUniform call at location -1, so
     * a draw before compilation sets nothing.
     */
    private int stepOffsetLocation = -1;
    private int smoothingLocation = -1;
    private int whiteningLocation = -1;
    private int ruddinessLocation = -1;
    /**
     * The levels are volatile because the setters may run on another thread than the GL thread
     * that reads them in onDraw.
     */
    private volatile float smoothing;
    private volatile float whitening;
    private volatile float ruddiness;

    public BeautyFilter() {
        setShaderCode(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void onCompileShader(int programId) {
        stepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
        smoothingLocation = GLES20.glGetUniformLocation(programId, "smoothing");
        whiteningLocation = GLES20.glGetUniformLocation(programId, "whitening");
        ruddinessLocation = GLES20.glGetUniformLocation(programId, "ruddiness");
    }

    @Override
    protected void onDraw(int textureWidth, int textureHeight) {
        // One texel in texture coordinates: at a width of 720 the step is 1/720, which the shader
        // multiplies by 4 and 8.
        GLES20.glUniform2f(stepOffsetLocation, 1f / textureWidth, 1f / textureHeight);
        GLES20.glUniform1f(smoothingLocation, smoothing);
        // A whitening level below 0.001 leaves colours unchanged. At 0.5 the curve uses lift 2, so
        // a channel at 0.25 becomes log(1.5)/log(3), about 0.37, while 1.0 stays 1.0.
        GLES20.glUniform1f(whiteningLocation, whitening);
        // Ruddiness raises saturation by up to 30% and moves red 8% of the way towards full.
        GLES20.glUniform1f(ruddinessLocation, ruddiness);
    }

    public void setSmoothing(float smoothing) {
        this.smoothing = smoothing;
    }

    public void setWhitening(float whitening) {
        this.whitening = whitening;
    }

    public void setRuddiness(float ruddiness) {
        this.ruddiness = ruddiness;
    }

    /**
     * Size of the output.
     */
    public void setWidth(int width) {
        setViewWidth(width);
    }

    public void setHeight(int height) {
        setViewHeight(height);
    }

    /**
     * Size of the input texture.
     */
    public void setInputWidth(int width) {
        setTextureWidth(width);
    }

    public void setInputHeight(int height) {
        setTextureHeight(height);
    }

    /**
     * Returns the filtered texture, or the input when nothing could be drawn.
     */
    public int render(int textureId) {
        return drawTexture(textureId);
    }
}
