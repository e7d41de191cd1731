/*
 * Draws a two-input blend: the first sampler is set up by the superclass call, and the texture of
 * a second VideoFrame is bound to texture unit 1 and mixed in by the fragment shader according to
 * the effect's blend mode. onProgramChange looks up the extra uniform and attribute locations for
 * a program. Each draw, onShaderEffectRender runs after the superclass setup and uploads the
 * second texture, its coordinates, size, mode and matrix. onShaderEffectRenderEnd then disables
 * the extra attribute. setVideoFrame2 and putTextureCoordinate2 store the overlay state that the
 * next draw reads, and setShaderEffect can swap in other shader sources when the effect asks for
 * it.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLRender;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;

/**
 * The second input is called "above" in the code because the fragment shader's default mode draws
 * textureColor2 over textureColor.
 */
public class BlendShaderRender extends ShaderEffectRender<BlendShaderEffect> {

    /**
     * Transforms positions by pMatrix and each of the two coordinate sets by its own matrix,
     * keeping only xy. tMatrix2 is fed from mTextureMatrix2 and inputTextureCoordinate2 from
     * mAboveTextureCoordinateBuffer.
     */
    private static final String VERTEX_SHADER = "precision highp float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "uniform mat4 pMatrix;\n" +
            "uniform mat4 tMatrix;\n" +
            "uniform mat4 tMatrix2;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = pMatrix*position;\n" +
            "    textureCoordinate = (tMatrix*inputTextureCoordinate).xy;\n" +
            "    textureCoordinate2 = (tMatrix2*inputTextureCoordinate2).xy;\n" +
            "}";

    /**
     * iBlendMode is tested with exact float equality, so the Java side must pass whole numbers 0
     * to 19; any other value falls to the final else, a 50/50 mix. In mode 0, both colors are
     * premultiplied, texture2 is composited over texture1, and the result is divided back by
     * alpha. Example: top rgb 1 with alpha 0.5 over bottom rgb 0 with alpha 1 gives premultiplied
     * 0.5 + 0.5*0 = 0.5 and alpha 0.5 + 0.5*1 = 1, so the output is rgb 0.5. The helper functions
     * return A unchanged wherever B has zero alpha. Mode 19 keeps texture2 only when its mean rgb
     * is strictly between 0 and 0.9; for example, white (mean 1.0) yields texture1 scaled by
     * texture2's alpha.
     */
    private static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform vec2 inputTextureSize;\n" +
            "uniform vec2 inputTextureSize2;\n" +
            "\n" +
            "uniform float iBlendMode;\n" +
            "uniform float iHasOverlay;\n" +
            "uniform vec2 iResolution;\n" +
            "uniform float iTime;\n" +
            "uniform float iDuration;\n" +
            "uniform float iOpacity;\n" +
            "\n" +
            "vec4 highlight(vec4 A, vec4 B)\n" +
            "{\n" +
            "    if (B.a > .0) {\n" +
            "        vec4 C = vec4(0.0);\n" +
            "        C.r = (B.r <= 0.5) ? (A.r * B.r) / 0.5 : 1.0 - ((1.0 - A.r) * (1.0 - B.r)) / 0.5;\n" +
            "        C.g = (B.g <= 0.5) ? (A.g * B.g) / 0.5 : 1.0 - ((1.0 - A.g) * (1.0 - B.g)) / 0.5;\n" +
            "        C.b = (B.b <= 0.5) ? (A.b * B.b) / 0.5 : 1.0 - ((1.0 - A.b) * (1.0 - B.b)) / 0.5;\n" +
            "        C.a = (B.a <= 0.5) ? (A.a * B.a) / 0.5 : 1.0 - ((1.0 - A.a) * (1.0 - B.a)) / 0.5;\n" +
            "        return C;\n" +
            "    } else {\n" +
            "        return A;\n" +
            "    }\n" +
            "}\n" +
            "vec4 softLight(vec4 A, vec4 B)\n" +
            "{\n" +
            "    if (B.a > .0) {\n" +
            "        vec4 C = vec4(0.0);\n" +
            "        C.r = (B.r <= .5) ? ((A.r * B.r) / .5 + pow(A.r, 2.) * (1. - 2. * B.r)) : (A.r * (1. - B.r) / .5 + sqrt(A.r) * (B.r * 2. - 1.));\n" +
            "        C.g = (B.g <= .5) ? ((A.g * B.g) / .5 + pow(A.g, 2.) * (1. - 2. * B.g)) : (A.g * (1. - B.g) / .5 + sqrt(A.g) * (B.g * 2. - 1.));\n" +
            "        C.b = (B.b <= .5) ? ((A.b * B.b) / .5 + pow(A.b, 2.) * (1. - 2. * B.b)) : (A.b * (1. - B.b) / .5 + sqrt(A.b) * (B.b * 2. - 1.));\n" +
            "        C.a = (B.a <= .5) ? ((A.a * B.a) / .5 + pow(A.a, 2.) * (1. - 2. * B.a)) : (A.a * (1. - B.a) / .5 + sqrt(A.a) * (B.a * 2. - 1.));\n" +
            "        return C;\n" +
            "    } else {\n" +
            "        return A;\n" +
            "    }\n" +
            "}\n" +
            "vec4 hardlight(vec4 A, vec4 B)\n" +
            "{\n" +
            "    if (B.a > .0) {\n" +
            "        vec4 C = vec4(0.0);\n" +
            "        C.r = (B.r <= 0.5) ? (A.r - (1.0 - A.r) * (1.0 - 2.0 * B.r) / (2.0 * B.r)) : A.r + A.r * (2.0 * B.r - 1.0) / (2.0 * (1.0 - B.r));\n" +
            "        C.g = (B.g <= 0.5) ? (A.g - (1.0 - A.g) * (1.0 - 2.0 * B.g) / (2.0 * B.g)) : A.g + A.g * (2.0 * B.g - 1.0) / (2.0 * (1.0 - B.g));\n" +
            "        C.b = (B.b <= 0.5) ? (A.b - (1.0 - A.b) * (1.0 - 2.0 * B.b) / (2.0 * B.b)) : A.b + A.b * (2.0 * B.b - 1.0) / (2.0 * (1.0 - B.b));\n" +
            "        C.a = (B.a <= 0.5) ? (A.a - (1.0 - A.a) * (1.0 - 2.0 * B.a) / (2.0 * B.a)) : A.a + A.a * (2.0 * B.a - 1.0) / (2.0 * (1.0 - B.a));\n" +
            "        return C;\n" +
            "    } else {\n" +
            "        return A;\n" +
            "    }\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    if (iHasOverlay == 0.0) {\n" +
            "        gl_FragColor = textureColor2;\n" +
            "        return;\n" +
            "    }\n" +
            "\n" +
            "    vec4 lastColor = vec4(.0);\n" +
            "    if (iBlendMode == 0.0) {\n" +
            "        textureColor2.rgb = textureColor2.rgb*textureColor2.a;\n" +
            "        textureColor.rgb = textureColor.rgb*textureColor.a;\n" +
            "        lastColor = textureColor2+(1.0-textureColor2.a)*textureColor;\n" +
            "        if (lastColor.a>0.0){\n" +
            "            lastColor.rgb/=lastColor.a;\n" +
            "        }\n" +
            "    }\n" +
            "    else if (iBlendMode == 1.0) {\n" +
            "        lastColor = vec4(textureColor2.rgb, textureColor2.a);\n" +
            "    }\n" +
            "    else if (iBlendMode == 2.0) {\n" +
            "        // Add\n" +
            "        lastColor = textureColor + textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 3.0) {\n" +
            "        // Subtract\n" +
            "        lastColor = textureColor - textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 4.0) {\n" +
            "        // Multiply\n" +
            "        lastColor = textureColor * textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 5.0) {\n" +
            "        // Divide\n" +
            "        lastColor = textureColor / textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 6.0) {\n" +
            "        lastColor = mix(textureColor, textureColor2, 0.5);\n" +
            "    }\n" +
            "    else if (iBlendMode == 7.0) {\n" +
            "        lastColor = textureColor * textureColor2.a + textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 8.0) {\n" +
            "        lastColor = textureColor * (1.0 - textureColor2.a) + textureColor2;\n" +
            "    }\n" +
            "    else if (iBlendMode == 9.0) {\n" +
            "        lastColor = textureColor * textureColor2.a;\n" +
            "    }\n" +
            "    else if (iBlendMode == 10.0) {\n" +
            "        lastColor = textureColor * (1.0 - textureColor2.a);\n" +
            "    }\n" +
            "    else if (iBlendMode == 11.0) {\n" +
            "        lastColor = mix(textureColor2, textureColor, textureColor.a);\n" +
            "    }\n" +
            "    else if (iBlendMode == 12.0) {\n" +
            "        lastColor.rgb = textureColor2.rgb * textureColor2.a + (textureColor.rgb * textureColor.a) * (1.0 - textureColor2.a);\n" +
            "        lastColor.a = textureColor2.a + (textureColor.a * (1.0 - textureColor2.a));\n" +
            "    }\n" +
            "    else if (iBlendMode == 13.0) {\n" +
            "        lastColor.rgb = textureColor.rgb * textureColor.a + (textureColor2.rgb * textureColor2.a) * (1.0 - textureColor.a);\n" +
            "        lastColor.a = textureColor.a + (textureColor2.a * (1.0 - textureColor.a));\n" +
            "    }\n" +
            "    else if (iBlendMode == 14.0) {\n" +
            "        float alpha = textureColor2.a + (textureColor.a * (1.0 - textureColor2.a));\n" +
            "        lastColor = mix(textureColor * textureColor.a, textureColor2 * textureColor2.a, textureColor2.a);\n" +
            "        lastColor.a = alpha;\n" +
            "    }\n" +
            "    else if (iBlendMode == 15.0) {\n" +
            "        // highlight\n" +
            "        textureColor2.rgb = textureColor2.rgb*textureColor2.a;\n" +
            "        textureColor.rgb = textureColor.rgb*textureColor.a;\n" +
            "        lastColor = highlight(textureColor,textureColor2);\n" +
            "        if (lastColor.a>0.0){\n" +
            "            lastColor.rgb/=lastColor.a;\n" +
            "        }\n" +
            "    }\n" +
            "    else if (iBlendMode == 16.0) {\n" +
            "        // hardlight\n" +
            "        textureColor2.rgb = textureColor2.rgb*textureColor2.a;\n" +
            "        textureColor.rgb = textureColor.rgb*textureColor.a;\n" +
            "        lastColor = hardlight(textureColor, textureColor2);\n" +
            "    }\n" +
            "    else if (iBlendMode == 17.0) {\n" +
            "        // softLight\n" +
            "        textureColor2.rgb = textureColor2.rgb*textureColor2.a;\n" +
            "        textureColor.rgb = textureColor.rgb*textureColor.a;\n" +
            "        lastColor = softLight(textureColor, textureColor2);\n" +
            "    }\n" +
            "    else if (iBlendMode == 18.0) {\n" +
            "             // screen\n" +
            "        textureColor2.rgb = textureColor2.rgb*textureColor2.a;\n" +
            "        textureColor.rgb = textureColor.rgb*textureColor.a;\n" +
            "        lastColor = vec4(1.0 - (1.0 - textureColor2) * (1.0 - textureColor));\n" +
            "    }\n" +
            "    else if (iBlendMode == 19.0) {\n" +
            "        float avg = (textureColor2.r + textureColor2.g + textureColor2.b) / 3.;\n" +
            "        if (avg > .0 && avg < 0.9) {\n" +
            "            lastColor = textureColor2;\n" +
            "        } else {\n" +
            "            lastColor = textureColor * textureColor2.a;\n" +
            "        }\n" +
            "    }\n" +
            "    else\n" +
            "    {\n" +
            "        lastColor = mix(textureColor, textureColor2, 0.5);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(lastColor.rgb, lastColor.a);\n" +
            "}";

    /**
     * Holds 8 floats, one u,v pair for each of four vertices. putTextureCoordinate2 replaces this
     * buffer only when a longer array arrives. It is a field initializer, so it already exists
     * when the constructor fills it.
     */
    private FloatBuffer mAboveTextureCoordinateBuffer = GlUtils.createFloatBuffer(8);
    /**
     * May be null. It is read only at draw time, so a frame set between draws takes effect on the
     * next draw.
     */
    private VideoFrame mVideoFrame2;

    /**
     * These locations are filled by onProgramChange and are -1 when the program has no active
     * variable of that name. GL ignores glUniform calls made with -1.
     */
    private int mInputTexture2Location;

    private int mBlendModeLocation;
    private int mHasOverlayLocation;

    private int mInputTextureSizeLocation2;

    /**
     * Unlike the uniform locations, this attribute location is checked before use, because
     * enabling attribute index -1 is a GL error.
     */
    private int mTextureCoordinateLocation2;
    /**
     * Within this class the matrix is only uploaded each draw and is never changed after
     * construction.
     */
    protected final float[] mTextureMatrix2;
    private int mTextureMatrixLocation2;


    /**
     * The defaults are the built-in shaders. setShaderEffect may override them later with the
     * effect's own sources.
     */
    public BlendShaderRender() {
        setDefaultVertexShaderCode(VERTEX_SHADER);
        setDefaultFragmentShaderCode(FRAGMENT_SHADER);
        putTextureCoordinate2(GLRender.TEXTURE_COORDINATES);
        mTextureMatrix2 = MatrixUtils.newMatrix();
    }

    /**
     * The superclass work runs first; this method then adds the second texture's state to the same
     * draw. Afterwards GL_TEXTURE1 remains the active unit, so any later glBindTexture without a
     * glActiveTexture call will affect unit 1.
     */
    @Override
    protected void onShaderEffectRender(BlendShaderEffect shaderEffect,
                                        int viewWidth,
                                        int viewHeight,
                                        int forwardTextureWidth,
                                        int forwardTextureHeight) {
        super.onShaderEffectRender(shaderEffect, viewWidth, viewHeight, forwardTextureWidth, forwardTextureHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        // When the frame is missing or its texture is released, texture 0 is bound and the size
        // uniform becomes 0,0. The draw still proceeds.
        GLTexture above = mVideoFrame2 == null ? null : mVideoFrame2.getTexture();
        int width2 = 0;
        int height2 = 0;
        if (above != null && !above.isRelease()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, above.getTextureId());
            width2 = above.getTextureWidth();
            height2 = above.getTextureHeight();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // The value 1 ties the sampler to GL_TEXTURE1, the unit chosen above. Changing one without
        // the other samples the wrong texture.
        GLES20.glUniform1i(mInputTexture2Location, 1);

        if (mTextureCoordinateLocation2 >= 0) {
            GLES20.glEnableVertexAttribArray(mTextureCoordinateLocation2);
            // Size 2 with stride 0 reads tightly packed u,v pairs from the buffer's current
            // position. putTextureCoordinate2 leaves that position at 0.
            GLES20.glVertexAttribPointer(mTextureCoordinateLocation2, 2, GLES20.GL_FLOAT, false, 0, mAboveTextureCoordinateBuffer);
        }

        // input texture size2
        GLES20.glUniform2f(mInputTextureSizeLocation2, width2, height2);
        // The mode is sent as a float for the shader's equality tests. For example, getBlendMode()
        // returning 16 selects the hardlight branch.
        GLES20.glUniform1f(mBlendModeLocation, shaderEffect.getBlendMode());
        // This is always 1, so when the built-in fragment shader is used, its branch that outputs
        // only the second texture is never taken.
        GLES20.glUniform1f(mHasOverlayLocation, 1.0f);

        // texture matrix
        GLES20.glUniformMatrix4fv(mTextureMatrixLocation2, 1, false, mTextureMatrix2, 0);
    }

    /**
     * This undoes the enable made in onShaderEffectRender so that the array stays off for later
     * draws that do not use it. It must run after each render that enabled it.
     */
    @Override
    protected void onShaderEffectRenderEnd() {
        super.onShaderEffectRenderEnd();
        if (mTextureCoordinateLocation2 >= 0) {
            GLES20.glDisableVertexAttribArray(mTextureCoordinateLocation2);
        }
    }

    /**
     * Locations belong to one program, so all of them are looked up again here whenever the
     * program changes, after the superclass has refreshed its own.
     */
    @Override
    protected void onProgramChange(int program) {
        super.onProgramChange(program);

        mInputTexture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");

        mBlendModeLocation = GLES20.glGetUniformLocation(program, "iBlendMode");
        mHasOverlayLocation = GLES20.glGetUniformLocation(program, "iHasOverlay");

        mInputTextureSizeLocation2 = GLES20.glGetUniformLocation(program, "inputTextureSize2");

        mTextureCoordinateLocation2 = GLES20.glGetAttribLocation(program, "inputTextureCoordinate2");
        mTextureMatrixLocation2 = GLES20.glGetUniformLocation(program, "tMatrix2");
    }

    /**
     * A null array is ignored, and the previous coordinates stay in place.
     */
    public void putTextureCoordinate2(float[] textureCoordinate) {
        if (textureCoordinate == null) return;
        // The buffer is reallocated only when it is too small. Example: an 8-float array with the
        // initial 8-float buffer reuses the buffer, while a 12-float array allocates a new one of
        // 12.
        if (mAboveTextureCoordinateBuffer == null || mAboveTextureCoordinateBuffer.capacity() < textureCoordinate.length) {
            mAboveTextureCoordinateBuffer = GlUtils.createFloatBuffer(textureCoordinate.length);
        }
        // The first clear sets the position to 0 so that put writes from the start. The second
        // clear rewinds after the write, so glVertexAttribPointer reads from index 0 instead of
        // from the end.
        mAboveTextureCoordinateBuffer.clear();
        mAboveTextureCoordinateBuffer.put(textureCoordinate);
        mAboveTextureCoordinateBuffer.clear();
    }


    /**
     * The superclass handling runs first. The shaders are replaced only when the effect is
     * non-null and reports isCurrentBlendBehind. Otherwise the current shader settings are left as
     * they are, not reset to the defaults.
     */
    @Override
    public void setShaderEffect(BlendShaderEffect shaderEffect) {
        super.setShaderEffect(shaderEffect);
        if (shaderEffect != null && shaderEffect.isCurrentBlendBehind()) {
            // Vertex and fragment sources are chosen independently. Inline code wins when it is
            // non-empty; otherwise the path is used, whatever it holds.
            if (!TextUtils.isEmpty(shaderEffect.getBlendBehindVertexShaderCode())) {
                setVertexShaderCode(shaderEffect.getBlendBehindVertexShaderCode());
            } else {
                setVertexShaderPath(shaderEffect.getBlendBehindVertexShaderPath());
            }
            if (!TextUtils.isEmpty(shaderEffect.getBlendBehindFragmentShaderCode())) {
                setFragmentShaderCode(shaderEffect.getBlendBehindFragmentShaderCode());
            } else {
                setFragmentShaderPath(shaderEffect.getBlendBehindFragmentShaderPath());
            }
        }
    }

    /**
     * Only the reference is stored. Nothing is read from the frame until the next draw, where a
     * released texture is detected and replaced with texture 0.
     */
    public void setVideoFrame2(VideoFrame videoFrame) {
        mVideoFrame2 = videoFrame;
    }
}
