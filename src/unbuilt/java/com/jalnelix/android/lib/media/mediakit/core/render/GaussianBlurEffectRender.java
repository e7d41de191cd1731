/*
 * Renders a one-dimensional Gaussian blur as a shader effect. Each frame, the renderer clamps the
 * effect's radius and recomputes normalized weights only when that radius changes. It then uploads
 * radius+1 weights, the radius and a texel-sized direction step as uniforms. Uniform locations are
 * re-fetched whenever the program changes. The shader samples the centre plus radius taps on each
 * side along that step. A blur in two directions needs two passes with different directions.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 高斯模糊实现
 */
class GaussianBlurEffectRender extends ShaderEffectRender<GaussianBlurShaderEffect> {
    /**
     * Must match the size of the shader's weights array, so the usable radius is 0..100.
     */
    private final int MAX_RADIUS = 101;
    private final double[] tempWeights = new double[MAX_RADIUS];
    private final float[] weightsFloat = new float[MAX_RADIUS];
    private final FloatBuffer weightBuffer;
    private int mWeightsLocation;
    private int mBlurRadiusLocation;
    private int mDirectOffsetLocation;
    /**
     * Coordinates outside [0,1], or a zero texture size, give transparent black. Otherwise the
     * colour is a weighted sum of 2*radius+1 taps, with alpha taken from the centre sample and
     * multiplied by iOpacity.
     */
    private static final String FRAGMENT_CODE = "precision highp float;\n" +
            "varying  vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform  float weights[101];\n" +
            "uniform  vec2 directionOffset;\n" +
            "uniform  int blurRadius;\n" +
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
            "void main() {\n" +
            "    if (!validSize(inputTextureSize) || !bound(textureCoordinate)){\n" +
            "        gl_FragColor  = vec4(0.0);\n" +
            "        return;\n" +
            "    }\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (blurRadius == 0){\n" +
            "        gl_FragColor = color;\n" +
            "    } else {\n" +
            "        vec3 sum = color.rgb*weights[0];\n" +
            "        for (int i = 1; i <= blurRadius; i++) {\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate+directionOffset*vec2(i, i)).rgb*weights[i];\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate-directionOffset*vec2(i, i)).rgb*weights[i];\n" +
            "        }\n" +
            "        gl_FragColor = vec4(sum, color.a);\n" +
            "    }\n" +
            "    gl_FragColor.a =gl_FragColor.a* iOpacity;\n" +
            "}";
    /**
     * Starts at 0, so a radius-0 frame never calls computeWeights; the one weight uploaded then is
     * unused, because the shader skips the sum when blurRadius is 0.
     */
    private int oldBlurRadius;


    public GaussianBlurEffectRender() {
        // A direct buffer in native byte order is required for GLES20 to read the floats; it is
        // sized for all 101 weights.
        weightBuffer = ByteBuffer.allocateDirect(MAX_RADIUS * 4)// float 是4个字节
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        setDefaultFragmentShaderCode(FRAGMENT_CODE);
    }

    @Override
    protected void onShaderEffectRender(GaussianBlurShaderEffect shaderEffect, int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
        super.onShaderEffectRender(shaderEffect, viewWidth, viewHeight, textureWidth, textureHeight);
        // Bounded to 0..100 so the weight loop and the uniform count stay inside both arrays.
        int blurRadius = MathUtil.clamp(shaderEffect.getBlurRadius(), 0, MAX_RADIUS - 1);
        if (blurRadius != oldBlurRadius) {
            oldBlurRadius = blurRadius;
            computeWeights(blurRadius);
        }
        ((Buffer) weightBuffer).position(0);
        ((Buffer) weightBuffer).limit(blurRadius + 1);
        GLES20.glUniform1fv(mWeightsLocation, blurRadius + 1, weightBuffer);
        GLES20.glUniform1i(mBlurRadiusLocation, blurRadius);
        // With the default direction (1, 0) and a 720-pixel-wide texture, this is (1/720, 0): one
        // texel along x per tap.
        GLES20.glUniform2f(mDirectOffsetLocation,
                shaderEffect.getDirectionX() * 1.0f / textureWidth,
                shaderEffect.getDirectionY() * 1.0f / textureHeight);
    }

    private void computeWeights(int blurRadius) {
        if (blurRadius == 0) {
            return;
        }
        // Sigma grows linearly with radius: radius 3 gives (3-1)*0.3+0.8 = 1.4, and radius 1 gives
        // 0.8.
        double sigma = (blurRadius - 1.0f) * 0.3f + 0.8f;
        double sumWeight = 0;
        for (int x = 0; x <= blurRadius; x++) {
            double weight = 1.0 / (Math.sqrt(2.0 * Math.PI)) / sigma * Math.exp(-Math.pow(x, 2) / (2.0 * Math.pow(sigma, 2)));
            tempWeights[x] = weight;
            sumWeight += weight;
        }
        // Side weights are applied twice, once on each side, and the centre once, so dividing by
        // 2*sum-w0 makes the applied weights total 1. For radius 1, w0=0.4987 and w1=0.2283 become
        // 0.522 and 0.239, and 0.522+2*0.239 = 1.
        double sumWeight1 = sumWeight * 2.0 - tempWeights[0];
        for (int x = 0; x <= blurRadius; x++) {
            weightsFloat[x] = (float) (tempWeights[x] / sumWeight1);
        }
        ((Buffer) weightBuffer).clear();
        weightBuffer.put(weightsFloat);
    }

    /**
     * Deliberately left empty, so no default texture matrix is computed for this render.
     */
    @Override
    protected void calculateDefaultTextureMatrix(float textureWidth, float textureHeight, float contentWidth, float contentHeight) {

    }

    @Override
    protected void onProgramChange(int programId) {
        super.onProgramChange(programId);
        // Uniform locations belong to a program, so they must be looked up again after each
        // program change before the next render uses them.
        mDirectOffsetLocation = GLES20.glGetUniformLocation(programId, "directionOffset");
        mWeightsLocation = GLES20.glGetUniformLocation(programId, "weights");
        mBlurRadiusLocation = GLES20.glGetUniformLocation(programId, "blurRadius");
    }
}
