/*
 * Draws a base texture blended with an optional overlay texture in one pass, choosing the blend
 * formula from BlendParams.getLevel(). bindLocations stores the locations of the overlay uniforms
 * and attribute, and applyParams uses them on each draw. It binds the overlay's render target to
 * texture unit 1, feeds texCoordBuffer as the overlay's texture coordinates, and sends the overlay
 * size, the blend level, an overlay-present flag and transformMatrix. setOverlay and
 * setTextureCoords only change state that the next applyParams reads. setParams also loads the
 * asset or file source and the resource or URL source when the params are flagged reversed.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.opengl.Drawable2;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;

import java.nio.FloatBuffer;

/**
 * @description: 混合滤镜
 */
public class BlendFilter extends ParamRenderer<BlendParams> {
    /**
     * Location of the inputTextureCoordinate2 attribute. glGetAttribLocation returns -1 when the
     * linker drops an unused attribute, which is why applyParams checks for a non-negative value
     * before using it.
     */
    private int      texCoord2Location;
    private int      textureSize2Location;
    private int      blendModeLocation;
    /**
     * Receives 1.0 when a live overlay texture is bound and 0.0 otherwise; at 0.0 the shader
     * outputs the base sample alone.
     */
    private int      hasOverlayLocation;
    private int      overlayTextureLocation;
    private int      tMatrix2Location;
    /**
     * Frame whose render target is sampled as inputImageTexture2. A null frame, or one whose
     * texture is released, turns blending off for that draw.
     */
    private TextureFrame     overlay;
    /**
     * Overlay texture coordinates at two floats per vertex, so 8 floats cover four vertices.
     * setTextureCoords replaces this buffer when it needs more room.
     */
    private FloatBuffer      texCoordBuffer = GlUtils.createFloatBuffer(8);

    /**
     * Uploaded as tMatrix2 on every draw, so it moves only the overlay coordinates and leaves the
     * base image's tMatrix alone. The field is final, but its contents can still be changed in
     * place.
     */
    protected final float[] transformMatrix;

    public BlendFilter() {
        super();
        // The base and overlay coordinates come from separate attributes and separate matrices, so
        // the overlay can be cropped or placed independently of the base image.
        setVertexShader("precision highp float;\n" +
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
                "}");
        // iBlendMode is tested by exact float equality, so only whole levels 0 to 19 pick a
        // formula; any other value falls back to a half-and-half mix. With iHasOverlay at 0 the
        // base sample is output alone. Mode 0 premultiplies both colors, puts the overlay over
        // the base and divides the alpha back out: overlay rgb 1 at alpha 0.5 over opaque black
        // gives rgb 0.5 at alpha 1. Modes 15 to 18 also work on premultiplied colors, but only
        // mode 15 divides the alpha back out.
        setFragmentShader("precision highp float;\n" +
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
                "        gl_FragColor = textureColor;\n" +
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
                "}");
        setPositionCoords(VERTEX_POSITIONS);
        //设置局部矩阵
        transformMatrix = MatrixUtils.newMatrix();
    }

    //设置参数信息
    @Override
    protected void applyParams(BlendParams params, int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
        // The base class's setup runs first, and the overlay state is then added on top of it.
        super.applyParams(params, viewWidth, viewHeight, textureWidth, textureHeight);
        //激活索引位置
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // A texture counts as usable only when present and not released. The same test later
        // drives the iHasOverlay flag, so the binding and the flag always agree.
        GlTexture texture = overlay == null ? null : overlay.getRenderTarget();
        // These stay 0 when there is no usable overlay, so inputTextureSize2 becomes (0, 0).
        int overlayWidth = 0, overlayHeight = 0;
        if (texture != null && !texture.isReleased()) {
            //texture2需要绑定上下文
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
            overlayWidth = texture.getWidth();
            overlayHeight = texture.getHeight();
        } else {
            // Binding 0 unbinds unit 1, so a texture left there by an earlier draw is not sampled;
            // the shader also ignores the sample because iHasOverlay is 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        //纹理的编号
        GLES20.glUniform1i(overlayTextureLocation, 1);
        // Passing -1 to glEnableVertexAttribArray is a GL error, so the attribute is set up only
        // when the program kept it. Each vertex reads 2 tightly packed floats from texCoordBuffer.
        if (texCoord2Location >= 0) {
            GLES20.glEnableVertexAttribArray(texCoord2Location);
            GLES20.glVertexAttribPointer(texCoord2Location, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        }
        // The level is converted from int to float, which is exact for whole numbers, so the
        // shader's equality tests match. For example, level 4 becomes 4.0 and selects the multiply
        // formula.
        GLES20.glUniform2f(textureSize2Location, overlayWidth, overlayHeight);
        //混合模式
        GLES20.glUniform1f(blendModeLocation, params.getLevel());
        //是否存在叠加
        GLES20.glUniform1f(hasOverlayLocation, texture != null && !texture.isReleased() ? 1.0f : 0.0f);
        //局部transform
        GLES20.glUniformMatrix4fv(tMatrix2Location, 1, false, transformMatrix, 0);
    }

    /**
     * Each uniform name must match the shader source exactly. A wrong name returns -1, and GL
     * silently ignores glUniform calls made at location -1.
     */
    @Override
    protected void bindLocations(int programHandle) {
        // The base class binds its own locations first; this method then adds the overlay's.
        super.bindLocations(programHandle);
        overlayTextureLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "iBlendMode");
        hasOverlayLocation = GLES20.glGetUniformLocation(programHandle, "iHasOverlay");
        textureSize2Location = GLES20.glGetUniformLocation(programHandle, "inputTextureSize2");
        texCoord2Location = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate2");
        tMatrix2Location = GLES20.glGetUniformLocation(programHandle, "tMatrix2");
    }

    /**
     * 设置纹理坐标
     */
    public void setTextureCoords(float[] texCoords) {
        // A null array leaves the current coordinates in place.
        if (texCoords == null) {
            return;
        }
        // The buffer only grows. A shorter array, such as 6 floats into a capacity of 8, reuses
        // the existing buffer.
        if (texCoordBuffer == null || texCoordBuffer.capacity() < texCoords.length) {
            texCoordBuffer = GlUtils.createFloatBuffer(texCoords.length);
        }
        // The first clear resets the position to 0 so that put writes from the start. The second
        // clear rewinds the position to 0 again so that glVertexAttribPointer reads from the first
        // float; the limit returns to capacity.
        texCoordBuffer.clear();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.clear();
    }

    //重写setParams，反转时将参数中的路径应用到滤镜
    @Override
    public void setParams(BlendParams params) {
        // The params are stored by the base class before the source paths are read.
        super.setParams(params);
        // Loading happens only for reversed params. That flag is package-private in BlendParams,
        // so only code in this package can set it.
        if (params != null && params.isReversed()) {
            // An asset path takes priority. Otherwise the file path is passed through as it is,
            // even when null or empty.
            if (!TextUtils.isEmpty(params.getAssetPath())) {
                loadAsset(params.getAssetPath());
            } else {
                loadFile(params.getFilePath());
            }
            // A resource path takes priority over the URL, matching the pairing BlendParams keeps
            // between these two fields.
            if (!TextUtils.isEmpty(params.getResourcePath())) {
                loadResource(params.getResourcePath());
            } else {
                loadUrl(params.getUrl());
            }
        }
    }

    //设置Overlay TextureFrame
    public void setOverlay(TextureFrame renderer) {
        // Only the reference is stored. The next applyParams reads its render target, and null
        // turns the overlay off.
        this.overlay = renderer;
    }
}
