/*
 * Applies a lookup-image colour grade as a shader pass. setParams tracks the image path and
 * invalidates textures when the path changes. loadTextures and releaseTextures create and free the
 * lookup texture. bindLocations finds the uniforms, and applyParams binds the lookup to texture
 * unit 1 and sets the mix level for each draw.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

/**
 * Colour grading by a lookup image: the image at the params' name is a 512x512 grid of 8x8 tiles,
 * each 64x64 tile one blue level with red across and green down. The graded colour is mixed with
 * the source by the params' level (0 keeps the source).
 */
class ColorFilter extends ParamRenderer<LayerParams> {
    /**
     * Null when no path is set or the file could not be decoded.
     */
    private GlTexture lookup;
    private String lookupPath;
    private int lookupLocation;
    private int levelLocation;

    ColorFilter() {
        // In cell, a blue value of 0.5 gives 31.5, so the low tile is 31 at grid (7,3) and the
        // high tile is 32 at (0,4). Each tile is offset by 0.5 pixel plus red and green times 63
        // and divided by 512. The two samples are mixed by fract, which is 0.5 here.
        setFragmentShader("precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D lookupTexture;\n" +
                "uniform float level;\n" +
                "vec2 cell(float index, vec3 c) {\n" +
                "    vec2 tile = vec2(mod(index, 8.0), floor(index / 8.0));\n" +
                "    return (tile * 64.0 + 0.5 + c.rg * 63.0) / 512.0;\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    float blue = color.b * 63.0;\n" +
                "    vec4 low = texture2D(lookupTexture, cell(floor(blue), color.rgb));\n" +
                "    vec4 high = texture2D(lookupTexture, cell(ceil(blue), color.rgb));\n" +
                "    vec4 graded = mix(low, high, fract(blue));\n" +
                "    gl_FragColor = mix(color, vec4(graded.rgb, color.a), level);\n" +
                "}");
    }

    @Override
    public void setParams(LayerParams params) {
        super.setParams(params);
        String path = params == null ? null : params.getName();
        // TextUtils.equals also matches two nulls, so only a real change of name triggers
        // invalidateTextures and drops the current lookup.
        if (!TextUtils.equals(path, lookupPath)) {
            lookupPath = path;
            invalidateTextures();
        }
    }

    @Override
    protected void loadTextures() {
        // An empty path or a failed decode leaves lookup null, and the pass then keeps the source
        // colour.
        Bitmap bitmap = TextUtils.isEmpty(lookupPath) ? null : BitmapUtils.decodeFile(lookupPath);
        if (bitmap != null) {
            lookup = GlTexture.obtainTexture2D();
            lookup.uploadBitmap(bitmap);
            // After upload the pixels live in the GL texture, so the bitmap is freed at once.
            BitmapUtils.recycleBitmap(bitmap);
        }
    }

    @Override
    protected void releaseTextures() {
        if (lookup != null) {
            lookup.release();
            lookup = null;
        }
    }

    @Override
    protected void bindLocations(int program) {
        super.bindLocations(program);
        // These names must match the uniform names in the fragment shader string.
        lookupLocation = GLES20.glGetUniformLocation(program, "lookupTexture");
        levelLocation = GLES20.glGetUniformLocation(program, "level");
    }

    @Override
    protected void applyParams(LayerParams params, int width, int height, int textureWidth, int textureHeight) {
        super.applyParams(params, width, height, textureWidth, textureHeight);
        // without a lookup image the source is kept
        GLES20.glUniform1f(levelLocation, lookup == null ? 0f : params.getLevel());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Binding 0 when there is no lookup keeps an earlier texture from being sampled as the
        // grid.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookup == null ? 0 : lookup.getTextureId());
        GLES20.glUniform1i(lookupLocation, 1);
        // Unit 0 is made active again so that later texture binds land on unit 0, the shader's
        // input image, and not on the lookup's unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
