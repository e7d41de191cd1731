/*
 * Runs one pass of a Gaussian blur along the direction given by the frame's pixel offset.
 * applyParams clamps the radius to 0–100 and recomputes the weights only when the radius changes.
 * It then uploads radius + 1 weights, the radius, and the per-tap step in texture units. The
 * shader adds the weighted center sample to weighted pairs taken on both sides. It outputs
 * transparent black outside [0, 1] coordinates or when the texture size is not positive, and
 * scales alpha by iOpacity.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.MathUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * @description: 模糊滤镜
 */
class BlurFilter extends ParamRenderer<Frame> {

    //分别为：偏移位置 ， 权重变量 ， 模糊半径
    private int   directionOffsetLocation;
    /**
     * Location of the weights uniform array, which has maxRadius entries, one more than the
     * largest radius.
     */
    private int   weightsLocation;
    private int   blurRadiusLocation;
    //当前半径
    private int currentRadius;
    //最大半径为：100
    private final int maxRadius = 100 + 1;
    //原始权重
    private final double[] rawWeights = new double[maxRadius];
    //float数组权重
    private final float[]  floatWeights = new float[maxRadius];
    //浮点数权重
    private final FloatBuffer weightsBuffer = ByteBuffer
            .allocateDirect(maxRadius * Float.SIZE / Byte.SIZE)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    public BlurFilter() {
        super();
        // The weights array is sized from maxRadius (101), so indices 0 through 100 are valid. The
        // loop runs from 1 to blurRadius, which applyParams keeps within that range.
        setFragmentShader("precision highp float;\n" +
                "varying  vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform  float weights[" + maxRadius + "];\n" +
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
                "}");
    }

    //重写updateMatrix，不做坐标缩放与平移
    @Override
    protected void updateMatrix(float textureWidth, float textureHeight, float viewWidth, float viewHeight) {
    }

    @Override
    protected void applyParams(Frame frame, int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
        super.applyParams(frame, viewWidth, viewHeight, textureWidth, textureHeight);
        // Clamped to 100 so that blurRadius + 1 never exceeds the 101-entry weight array.
        int blurRadius = MathUtil.clamp(frame.getRadius(), 0, 100);
        //半径变化时重新计算权重
        if (blurRadius != currentRadius) {
            // currentRadius starts at 0, so radius 0 never computes weights. The shader returns
            // the unblurred sample for radius 0 anyway.
            currentRadius = blurRadius;
            computeWeights(blurRadius);
        }
        // Position 0 with a limit of radius + 1 makes GL read exactly the weights in use; for
        // example, radius 3 uploads 4 floats.
        weightsBuffer.position(0);
        weightsBuffer.limit(blurRadius + 1);
        GLES20.glUniform1fv(weightsLocation, blurRadius + 1, weightsBuffer);
        GLES20.glUniform1i(this.blurRadiusLocation, blurRadius);

        // Dividing by the texture size turns the pixel offset into a texture-coordinate step. For
        // example, offsetX 1 on a 720-wide texture moves each tap about 0.00139.
        GLES20.glUniform2f(this.directionOffsetLocation, frame.getOffsetX() * 1.0f / textureWidth, frame.getOffsetY() * 1.0f / textureHeight);
    }

    //权重计算方法，生成高斯模糊的计算算法。
    private void computeWeights(int radius) {
        if (radius == 0) {
            return;
        }
        // Sigma grows linearly with the radius; for example, radius 5 gives (5 − 1) × 0.3 + 0.8 =
        // 2.0.
        double sigma = (radius - 1f) * 0.3f + 0.8f;
        double sum = 0;
        for (int i = 0; i <= radius; i++) {
            // Gaussian density at distance i. Its constant factor cancels out in the normalization
            // below.
            double g = 1 / Math.sqrt(2 * Math.PI) / sigma * Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2)));
            rawWeights[i] = g;
            sum += g;
        }
        // Each weight for i ≥ 1 is applied twice, once on each side, and the center once, so the
        // total is doubled minus the center. Radius 1 (sigma 0.8): raw values are about 1 and
        // 0.458 in proportion, giving weights of about 0.522 and 0.239, which sum to 1 across the
        // three taps.
        sum = sum * 2 - rawWeights[0];
        for (int i = 0; i <= radius; i++) {
            floatWeights[i] = (float) (rawWeights[i] / sum);
        }

        // put writes all 101 floats, but entries past the radius are never uploaded, because
        // applyParams limits the buffer to radius + 1.
        weightsBuffer.clear();
        weightsBuffer.put(floatWeights);
    }

    @Override
    protected void bindLocations(int programHandle) {
        super.bindLocations(programHandle);
        // A name that does not match the shader returns -1, and uploads to -1 are ignored.
        directionOffsetLocation = GLES20.glGetUniformLocation(programHandle, "directionOffset");
        weightsLocation = GLES20.glGetUniformLocation(programHandle, "weights");
        blurRadiusLocation = GLES20.glGetUniformLocation(programHandle, "blurRadius");
    }
}
