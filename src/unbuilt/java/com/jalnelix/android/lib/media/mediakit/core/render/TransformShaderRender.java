/*
 * Renders a texture through a transform effect. For each frame it turns the effect's offset, scale
 * and Z rotation into an inverted texture matrix, and its X and Y rotation into a perspective
 * position matrix. The fragment shader then samples with those coordinates. Outside the unit
 * square it fades pixels out or, depending on the mirror type, tiles them as reflections, and it
 * multiplies alpha by opacity. onProgramChange must run for the current program before rendering
 * so that the mirror-type uniform location matches it.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

class TransformShaderRender extends ShaderEffectRender<TransformShaderEffect> {
    private final float[] modelMatrix;
    private final float[] orthoMatrix;
    private final float[] translateMatrix;
    private final float[] transformMatrix;
    private final float[] textureOrthoMatrix;
    private final float[] perspectiveMatrix;

    private int iMirrorTypeLocation;

    public TransformShaderRender() {
        setDefaultFragmentShaderCode(FRAGMENT_SHADER);
        modelMatrix = MatrixUtils.newMatrix();
        orthoMatrix = MatrixUtils.newMatrix();
        translateMatrix = MatrixUtils.newMatrix();
        transformMatrix = MatrixUtils.newMatrix();
        textureOrthoMatrix = MatrixUtils.newMatrix();
        perspectiveMatrix = MatrixUtils.newMatrix();
        // Maps 0..1 onto -1..1 on both axes. It is applied on both sides of the inverted
        // transform, so the transform itself works in clip space.
        Matrix.orthoM(textureOrthoMatrix, 0, 0, 1, 0, 1, -1, 1);

        float[] cameraMatrix = MatrixUtils.newMatrix();
        // The field of view is 2 * atan(0.5), about 53.13 degrees, and the camera sits at z = 2.
        // The visible half-height at z = 0 is therefore 2 * 0.5 = 1, so an untilted quad spanning
        // -1..1 fills the view exactly.
        Matrix.perspectiveM(perspectiveMatrix, 0, (float) (Math.toDegrees(Math.atan(0.5f)) * 2), 1, 1, 100);
        Matrix.setLookAtM(cameraMatrix, 0, 0, 0, 2, 0f, 0f, 0f, 0f, 1f, 0f);
        // Projection and camera do not depend on the effect, so their product is built once here
        // and kept in perspectiveMatrix.
        MatrixUtils.multiplyMatrix(perspectiveMatrix, perspectiveMatrix, cameraMatrix);
    }

    @Override
    protected void onShaderEffectRender(TransformShaderEffect shaderEffect, int textureWidth, int textureHeight, int outputWidth, int outputHeight) {
        super.onShaderEffectRender(shaderEffect, textureWidth, textureHeight, outputWidth, outputHeight);
        calculateTextureMatrix(shaderEffect, outputWidth, outputHeight, textureWidth, textureHeight);
        GLES20.glUniform1f(iMirrorTypeLocation, shaderEffect.getMirrorType());
    }

    // The texture matrix is computed per effect in calculateTextureMatrix instead.
    @Override
    protected void calculateDefaultTextureMatrix(float textureWidth, float textureHeight, float outputWidth, float outputHeight) {
    }

    @Override
    protected void onProgramChange(int program) {
        super.onProgramChange(program);

        // Uniform locations belong to a program, so this lookup is repeated each time the program
        // changes.
        iMirrorTypeLocation = GLES20.glGetUniformLocation(program, "iMirrorType");
    }

    private void calculateTextureMatrix(TransformShaderEffect shaderEffect, float textureWidth, float textureHeight, float outputWidth, float outputHeight) {
        float rotateX = shaderEffect.getRotateX();
        float rotateY = shaderEffect.getRotateY();
        float rotateZ = shaderEffect.getRotateZ();

        // Offsets are doubled because clip space spans two units per axis: an offset of 0.5 shifts
        // by 1.0, which is half the output.
        float parentOffsetX = 2 * shaderEffect.getParentOffsetX();
        float parentOffsetY = 2 * shaderEffect.getParentOffsetY();
        float parentOffsetZ = 2 * shaderEffect.getParentOffsetZ();

        float scaleX = shaderEffect.getScaleX();
        float scaleY = shaderEffect.getScaleY();
        float scaleZ = shaderEffect.getScaleZ();

        MatrixUtils.resetMatrix(modelMatrix);
        MatrixUtils.resetMatrix(orthoMatrix);
        MatrixUtils.resetMatrix(translateMatrix);
        // Y is negated so positive offsets run opposite to clip space's upward Y axis.
        Matrix.translateM(translateMatrix, 0, parentOffsetX, -parentOffsetY, parentOffsetZ);

        float textureWidthHeightRatio = 0f;
        float outputWidthHeightRatio = 0f;
        // Non-negative sizes give a width-to-height ratio; for example, 1920 by 1080 gives 1.778.
        if (outputHeight >= 0 && outputWidth >= 0) {
            outputWidthHeightRatio = outputWidth / outputHeight;
        }
        if (textureHeight >= 0 && textureWidth >= 0) {
            textureWidthHeightRatio = textureWidth / textureHeight;
        }

        float scaleRatio = 0;
        // Compares the two aspect ratios. A ratio of 1.778 against 0.5625 (1080 by 1920) gives
        // about 3.16. The value stays 0 if either ratio is not positive, which skips the ortho
        // adjustment below.
        if (textureWidthHeightRatio > 0 && outputWidthHeightRatio > 0) {
            scaleRatio = textureWidthHeightRatio / outputWidthHeightRatio;
        }

        // Chooses the X factor that unsquashes space around the Z rotation: the texture ratio when
        // both ratios are valid, otherwise the output ratio, otherwise 1.
        float maxScale = 1;
        if (scaleRatio > 0) {
            maxScale = textureWidthHeightRatio;
        } else if (outputWidthHeightRatio > 0) {
            maxScale = outputWidthHeightRatio;
        }

        // Rotate around Z in an aspect-corrected space so the image is not skewed
        Matrix.scaleM(modelMatrix, 0, 1f / maxScale, 1, 1);
        Matrix.rotateM(modelMatrix, 0, rotateZ, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, maxScale, 1, 1);

        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);

        if (scaleRatio > 0) {
            int scaleType = shaderEffect.getScaleType();
            // Type 0 is treated as type 2, the same mode that onReset writes.
            if (scaleType == 0) {
                scaleType = 2;
            }
            // Type 2 widens the ortho range on the axis chosen by whether scaleRatio exceeds 1;
            // for scaleRatio 2 the Y range becomes -2..2. Type 3 widens the other axis, and any
            // other type leaves orthoMatrix at identity.
            if (scaleType == 2) {
                if (scaleRatio > 1) {
                    Matrix.orthoM(orthoMatrix, 0, -1, 1, -scaleRatio, scaleRatio, -1, 1);
                } else {
                    Matrix.orthoM(orthoMatrix, 0, -1f / scaleRatio, 1f / scaleRatio, -1, 1, -1, 1);
                }
            } else if (scaleType == 3) {
                if (scaleRatio > 1) {
                    Matrix.orthoM(orthoMatrix, 0, -1f / scaleRatio, 1f / scaleRatio, -1, 1, -1, 1);
                } else {
                    Matrix.orthoM(orthoMatrix, 0, -1, 1, -scaleRatio, scaleRatio, -1, 1);
                }
            }
        }
        // Each call feeds the previous result as the right operand, so these three lines nest
        // textureOrtho, model, ortho and translate in that order. Reordering them changes where
        // the offsets and the aspect adjustment act.
        MatrixUtils.multiplyMatrix(transformMatrix, modelMatrix, textureOrthoMatrix);
        MatrixUtils.multiplyMatrix(transformMatrix, orthoMatrix, transformMatrix);
        MatrixUtils.multiplyMatrix(transformMatrix, translateMatrix, transformMatrix);

        // The shader needs, for each output point, where to sample, which is the inverse of the
        // forward transform. A singular transform, such as one with a zero scale, cannot be
        // inverted and falls back to the forward matrix.
        if (!Matrix.invertM(mTextureMatrix, 0, transformMatrix, 0)) {
            MatrixUtils.copyMatrix(transformMatrix, mTextureMatrix);
        }
        // Brings the result back into 0..1 texture space for the shader.
        MatrixUtils.multiplyMatrix(mTextureMatrix, mTextureMatrix, textureOrthoMatrix);

        // Without X or Y rotation the position matrix stays identity and no perspective is
        // applied. With tilt, the negated angles are combined with the stored projection-camera
        // product so the quad recedes in depth.
        MatrixUtils.resetMatrix(mPositionMatrix);
        if (rotateX != 0 || rotateY != 0) {
            Matrix.rotateM(mPositionMatrix, 0, -rotateX, 1, 0, 0);
            Matrix.rotateM(mPositionMatrix, 0, -rotateY, 0, 1, 0);
            MatrixUtils.multiplyMatrix(mPositionMatrix, perspectiveMatrix, mPositionMatrix);
        }
    }

    /**
     * aabound is near 1 inside 0..1 and 0 outside, softened over 0.7 * fwidth on each edge when
     * derivatives exist, or a hard step otherwise. Mirror type 1 reflects X, 2 reflects Y and 3
     * reflects both. Even tiles use fract and odd tiles use 1 - fract, and the bound on a mirrored
     * axis is forced to 1 so it never clips. Alpha is scaled by iOpacity and both bounds.
     */
    private static final String FRAGMENT_SHADER =
            "" +
                    "#ifdef GL_OES_standard_derivatives\n" +
                    "#extension GL_OES_standard_derivatives : enable\n" +
                    "#endif\n" +
                    "precision highp float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform float iOpacity;\n" +
                    "uniform vec2 iResolution;\n" +
                    "uniform float iMirrorType;\n" +
                    "\n" +
                    "\n" +
                    "float aastep(float threshold, float value) {\n" +
                    "    #ifdef GL_OES_standard_derivatives\n" +
                    "    float afwidth = 0.7 * fwidth(value);\n" +
                    "    return smoothstep(threshold-afwidth, threshold+afwidth, value);\n" +
                    "    #else\n" +
                    "    return step(threshold, value);\n" +
                    "    #endif\n" +
                    "}\n" +
                    "float aabound(float p){\n" +
                    "    return (aastep(0.0, p) - aastep(1.0, p));\n" +
                    "}\n" +
                    "\n" +
                    "void main()\n" +
                    "{\n" +
                    "    vec2 uv = textureCoordinate;\n" +
                    "    vec2 bound = vec2(aabound(uv.x),aabound(uv.y));\n" +
                    "     if (iMirrorType == 3.0 || iMirrorType == 1.0) {\n" +
                    "        uv.x = mod(floor(uv.x), 2.0) == 0.0 ? fract(uv.x) : (1.0 - fract(uv.x));\n" +
                    "        bound.x = 1.0;\n" +
                    "    }\n" +
                    "    if (iMirrorType == 3.0 || iMirrorType == 2.0) {\n" +
                    "        uv.y = mod(floor(uv.y), 2.0) == 0.0 ? fract(uv.y) : (1.0 - fract(uv.y));\n" +
                    "        bound.y = 1.0;\n" +
                    "    }\n" +
                    "    vec4 outColor = texture2D(inputImageTexture, uv) ;\n" +
                    "    gl_FragColor = vec4(outColor.rgb, outColor.a * iOpacity*bound.x*bound.y);\n" +
                    "}\n";
}
