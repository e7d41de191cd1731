/*
 * Adds keyframe-specific inputs to ShaderEffectRender. Before each render, onRender reads the
 * effect's value parameters, decodes image files for texture parameters, and caches one texture
 * per key. When the program changes, uniform locations are looked up for every parameter key.
 * During the draw hook it uploads orientation, float values and texture bindings. onRelease
 * recycles the cached textures.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SpecialShaderRender extends ShaderEffectRender<SpecialShaderEffect> {

    private int mOrientationsLocation;
    /**
     * List captured by the latest onRender and read by onProgramChange to resolve uniform
     * locations.
     */
    private List<ValueParameter> parameters;
    /**
     * Uniform location per parameter key, filled when the program changes.
     */
    private HashMap<String, Integer> shaderLocationKeys = new HashMap<>();
    private String resourcePath;
    /**
     * Per key, the texture unit enum (GL_TEXTURE0 + n) and the uploaded texture.
     */
    private HashMap<String, Pair<Integer,GLTexture>> textureMap = new HashMap<>();
    /**
     * File path each cached texture was decoded from, compared in getTexture to spot a changed
     * path.
     */
    private HashMap<String, String> texturePathMap = new HashMap<>();

    public SpecialShaderRender() {
    }

    @Override
    protected void onShaderEffectRender(SpecialShaderEffect shaderEffect, int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
        super.onShaderEffectRender(shaderEffect, viewWidth, viewHeight, textureWidth, textureHeight);
        // iOrientations gets the three orientation components as a vec3; if the shader lacks it
        // the location is -1 and the call is ignored.
        GLES20.glUniform3f(mOrientationsLocation, shaderEffect.getOrientationX(), shaderEffect.getOrientationY(), shaderEffect.getOrientationZ());

        SpecialShaderEffect specialShaderEffect = getShaderEffect();
        if (specialShaderEffect != null) {
            List<ValueParameter> filterParams = specialShaderEffect.getValueParams() ;
            // With no parameters, nothing beyond orientation is uploaded.
            if (filterParams == null || filterParams.size() < 1) return ;
            for (ValueParameter parameter: filterParams) {
                // "value" parameters upload their default value as a float uniform; keys with no
                // looked-up location are skipped.
                if (TextUtils.equals(parameter.getType(), "value")) {
                    Integer shaderLocation = shaderLocationKeys.get(parameter.getKey());
                    if (shaderLocation != null) {
                        GLES20.glUniform1f(shaderLocation, parameter.getDefaultValue());
                    }
                }
                if (TextUtils.equals(parameter.getType(), "texture")) {
                    Integer shaderLocation = shaderLocationKeys.get(parameter.getKey());
                    if (shaderLocation != null) {
                        Pair<Integer, GLTexture> texturePair = textureMap.get(parameter.getKey());
                        if (texturePair != null) {
                            // The sampler uniform takes the unit index, not the enum, hence the
                            // subtraction; the first texture parameter gets GL_TEXTURE4 and
                            // sampler value 4.
                            GLES20.glActiveTexture(texturePair.first);
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePair.second.getTextureId());
                            GLES20.glUniform1i(shaderLocation, texturePair.first - GLES20.GL_TEXTURE0);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onProgramChange(int glProgram) {
        super.onProgramChange(glProgram);
        mOrientationsLocation        = GLES20.glGetUniformLocation(glProgram, "iOrientations");

        // Uses the list from the most recent onRender; if none has been captured, only the base
        // and orientation locations are resolved.
        if (parameters == null || parameters.size() < 1) return ;
        for (ValueParameter parameter : parameters) {
            // Parameters without a key cannot name a uniform.
            if (TextUtils.isEmpty(parameter.getKey())) continue;
            int location = GLES20.glGetUniformLocation(glProgram, parameter.getKey());
            shaderLocationKeys.put(parameter.getKey(), location);
        }
    }

    @Override
    public void setShaderEffect(SpecialShaderEffect shaderEffect) {
        super.setShaderEffect(shaderEffect);
    }

    @Override
    protected void onRender() {
        SpecialShaderEffect shaderEffect = getShaderEffect();
        // parameters is replaced only when the effect and its list are both non-null; otherwise
        // the previous list is kept.
        if (shaderEffect != null && (parameters = shaderEffect.getValueParams()) != null) {
            resourcePath = shaderEffect.getResourceParentPath();
            // 纹理单元从GL_TEXTURE4开始分配
            int textureNum = 4;
            for (ValueParameter parameter : parameters) {
                if (!TextUtils.equals(parameter.getType(), "texture")) continue;
                if (TextUtils.isEmpty(parameter.getPath())) continue;
                // Parameter paths are taken as relative to the effect's resource parent directory.
                String filePath = resourcePath + "/" + parameter.getPath();
                File file = new File(filePath);
                if (!file.exists()) continue;
                // Cached per key and file, so each image is decoded once until onRelease.
                GLTexture glTexture = getTexture(parameter.getKey(), filePath);
                if (glTexture != null) {
                    Pair<Integer, GLTexture> texturePair = new Pair<>(GLES20.GL_TEXTURE0 + textureNum, glTexture);
                    textureMap.put(parameter.getKey(), texturePair);
                    textureNum++;
                }
            }
        }
        super.onRender();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        Set<Map.Entry<String, Pair<Integer, GLTexture>>> set = textureMap.entrySet();
        for (Map.Entry<String, Pair<Integer, GLTexture>> entry : set) {
            if (entry != null && entry.getValue() != null && entry.getValue().second != null) {
                entry.getValue().second.recycle();
            }
        }
        textureMap.clear();
        texturePathMap.clear();
    }

    /**
     * Returns the cached texture for the key and file. Otherwise it decodes the file and uploads it,
     * returning null if decoding fails. The bitmap is recycled right after upload.
     */
    private GLTexture getTexture(String key, String filePath) {
        // A cache hit needs a stored non-null texture and the same file path as before; any other
        // case falls through to a fresh decode.
        if (!(textureMap.get(key) == null || textureMap.get(key).second == null)
                && TextUtils.equals(filePath, texturePathMap.get(key))) {
            return textureMap.get(key).second;
        } else {
            // The old texture for the key is recycled before decoding, so a failed decode leaves
            // the key with no cached texture.
            Pair<Integer, GLTexture> old = textureMap.remove(key);
            if (old != null && old.second != null) old.second.recycle();
            texturePathMap.remove(key);
            Bitmap dstBitmap = BitmapUtils.decodeFile(filePath);
            if (dstBitmap == null || dstBitmap.isRecycled()) {
                return null;
            } else {
                GLTexture texture = GLTexture.obtain();
                texture.render(dstBitmap);
                BitmapUtils.recycleBitmap(dstBitmap);
                // The path is recorded only after a successful upload, so the next call for the
                // same file reuses this texture.
                texturePathMap.put(key, filePath);
                return texture;
            }
        }
    }
}
