/*
 * Draws the input texture through a shader that fades texture coordinates outside 0..1 with an
 * antialiased edge, or, for mirror types 1 (x), 2 (y) and 3 (both), reflects alternate tiles so
 * the image repeats instead. applyParams rebuilds a model, projection and translation matrix from
 * the keyframe on every frame, inverts their product into the inherited texture matrix, and writes
 * x/y rotation with perspective into the inherited vertex matrix. updateMatrix is overridden to do
 * nothing, so that work stays in applyParams. bindLocations fills mirrorTypeLocation, which
 * applyParams then reads.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

/**
 * Renders the frame with optional mirror tiling and a transform taken from a TransformKeyframe.
 */
class MirrorRenderer extends ParamRenderer<TransformKeyframe> {

    /**
     * aabound is near 1 for p in 0..1 and near 0 outside, softened over 0.7 pixel widths when
     * derivatives exist and a hard step otherwise. Mirroring reflects odd tiles: uv.x 1.3 has
     * floor 1, so it samples 0.7, while 2.3 samples 0.3, and the bound on that axis is forced to
     * 1. Alpha is scaled by opacity and both bounds.
     */
    private static final String FRAGMENT_SHADER = "" +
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
            "}\n" +
            "";

    private final float[] modelMatrix = MatrixUtils.newMatrix();
    private final float[] projectionMatrix = MatrixUtils.newMatrix();
    private final float[] translationMatrix = MatrixUtils.newMatrix();
    private final float[] mvpMatrix = MatrixUtils.newMatrix();
    private final float[] viewportMatrix = MatrixUtils.newMatrix();
    private final float[] perspectiveMatrix = MatrixUtils.newMatrix();

    private int mirrorTypeLocation;

    public MirrorRenderer() {
        setFragmentShader(FRAGMENT_SHADER);
        // Maps 0..1 on x and y onto -1..1.
        Matrix.orthoM(viewportMatrix, 0, 0, 1, 0, 1, -1, 1);
        float[] viewMatrix = MatrixUtils.newMatrix();
        // The field of view is 2·atan(0.5) and the eye sits at z 2, so half the visible height at
        // z 0 is 2·0.5 = 1: the -1..1 plane fills the view exactly and only tilted parts change
        // size. The view matrix is folded into perspectiveMatrix once, here.
        Matrix.perspectiveM(perspectiveMatrix, 0, (float) Math.toDegrees(Math.atan(0.5 * 1)) * 2, 1.0f, 1, 100);
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0);
        MatrixUtils.multiplyMatrix(perspectiveMatrix, perspectiveMatrix, viewMatrix);

    }

    @Override
    protected void applyParams(TransformKeyframe keyframe, int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
        super.applyParams(keyframe, frameWidth, frameHeight, viewWidth, viewHeight);
        updateMatrices(keyframe, viewWidth, viewHeight, frameWidth, frameHeight);
        // The mirror type is uploaded on every frame from the keyframe's mirror type.
        GLES20.glUniform1f(mirrorTypeLocation, keyframe.getMirrorType());
    }

    @Override
    protected void bindLocations(int program) {
        super.bindLocations(program);
        mirrorTypeLocation = GLES20.glGetUniformLocation(program, "iMirrorType");

    }

    @Override
    protected void updateMatrix(float viewWidth, float viewHeight, float frameWidth, float frameHeight) {
        // do nothing.
    }

    private void updateMatrices(TransformKeyframe keyframe, float viewW, float viewH, float frameW, float frameH) {
        // prepare params
        float rotateX = keyframe.getRotateX();
        float rotateY = keyframe.getRotateY();
        float rotateZ = keyframe.getRotateZ();
        // Doubled to match the two-unit width of -1..1: an offset of 0.25 becomes 0.5 there.
        float offsetX = keyframe.getParentOffsetX() * 2;
        float offsetY = keyframe.getParentOffsetY() * 2;
        float offsetZ = keyframe.getParentOffsetZ() * 2;
        float scaleX = keyframe.getScaleX();
        float scaleY = keyframe.getScaleY();
        float scaleZ = keyframe.getScaleZ();

        // reset matrices
        MatrixUtils.resetMatrix(modelMatrix);
        MatrixUtils.resetMatrix(projectionMatrix);
        MatrixUtils.resetMatrix(translationMatrix);

        // set translation matrix
        Matrix.translateM(translationMatrix, 0, offsetX, -offsetY, offsetZ);

        // compute the aspect ratio of frame model.
        float frameRatio = (frameH >= 0 && frameW >= 0) ? (frameW / frameH) : 0.0f;
        float viewRatio = (viewH >= 0 && viewW >= 0) ? (viewW / viewH) : 0.0f;
        float modelWidth = (viewRatio > 0.0f && frameRatio > 0.0f) ? (viewRatio / frameRatio) : 0.0f;
        if (!(modelWidth > 0.0f)) {
            viewRatio = frameRatio > 0.0f ? frameRatio : 1.0f;
        }

        // step 1: scale frame model
        Matrix.scaleM(modelMatrix, 0, 1 / viewRatio, 1.0f, 1.0f);

        // step 2: rotate frame model
        Matrix.rotateM(modelMatrix, 0, rotateZ, 0.0f, 0.0f, 1.0f);

        // step 3: scale frame model to view size
        Matrix.scaleM(modelMatrix, 0, viewRatio, 1.0f, 1.0f);

        // step 4: scaling on view size;
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);

        // step 5: prepare projection matrix
        if (modelWidth > 0.0f) {
            // A scale type of 0 is treated as 2. Any type other than 2 or 3 leaves the projection
            // as identity.
            int scaleType = keyframe.getScaleType();
            if (scaleType == 0) scaleType = 2;
            if (scaleType == 2) {
                // Types 2 and 3 swap which axis gets widened. With modelWidth 2, type 2 uses y in
                // ±2, halving height, and type 3 uses x in ±0.5, doubling width.
                if (modelWidth > 1.0f) {
                    Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -modelWidth, modelWidth, -1.0f, 1.0f);
                } else {
                    Matrix.orthoM(projectionMatrix, 0, -1.0f / modelWidth, 1.0f / modelWidth, -1.0f, 1.0f, -1.0f, 1.0f);
                }
            } else if (scaleType == 3) {
                if (modelWidth > 1.0f) {
                    Matrix.orthoM(projectionMatrix, 0, -1.0f / modelWidth, 1.0f / modelWidth, -1.0f, 1.0f, -1.0f, 1.0f);
                } else {
                    Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -modelWidth, modelWidth, -1.0f, 1.0f);
                }
            }
        }

        // prepare different matrix
        MatrixUtils.multiplyMatrix(mvpMatrix, modelMatrix, viewportMatrix);
        MatrixUtils.multiplyMatrix(mvpMatrix, projectionMatrix, mvpMatrix);
        MatrixUtils.multiplyMatrix(mvpMatrix, translationMatrix, mvpMatrix);

        // the inverse transform maps the output back onto texture coordinates
        if (!Matrix.invertM(textureMatrix, 0, mvpMatrix, 0)) {
            MatrixUtils.copyMatrix(mvpMatrix, textureMatrix);
        }
        MatrixUtils.multiplyMatrix(textureMatrix, textureMatrix, viewportMatrix);

        // The vertex matrix stays identity unless rotateX or rotateY is nonzero, so flat frames
        // skip perspective; tilted ones get the negated x then y rotations and the precomputed
        // perspective.
        MatrixUtils.resetMatrix(vertexMatrix);
        if (rotateX != 0.0 || rotateY != 0.0) {
            Matrix.rotateM(vertexMatrix, 0, -rotateX, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(vertexMatrix, 0, -rotateY, 0.0f, 1.0f, 0.0f);
            MatrixUtils.multiplyMatrix(vertexMatrix, this.perspectiveMatrix, vertexMatrix);
        }

    }

}
