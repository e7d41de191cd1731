/*
 * Renders a keyframe style whose effect can supply its own fragment shader, plus float uniforms
 * and image textures described by ValueParameter entries. setParams swaps in the style's shader.
 * loadTextures reads the parameter list, decodes image files into GlTextures and gives each a
 * texture unit from 4 upward. bindLocations looks up a uniform location for each parameter key,
 * and applyParams sets those uniforms and binds the textures. The parameters field is filled only
 * by loadTextures, so parameter uniforms are found only if it runs before bindLocations.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TextureParamFilter extends ParamRenderer<KeyframeStyle> {

    /**
     * Location of the vec3 uniform iOrientations, set in applyParams from rotation, translate x
     * and translate y.
     */
    private int orientationLocation;

    /**
     * Maps parameter key to uniform location. A key the shader lacks is stored as -1, which GL
     * ignores in glUniform calls.
     */
    private HashMap<String, Integer> uniformLocations = new HashMap<>();
    /**
     * Maps parameter key to a pair of texture unit enum (GL_TEXTURE0 + n) and texture.
     * releaseTextures releases the textures and clears the map.
     */
    private HashMap<String, Pair<Integer, GlTexture>> textures = new HashMap<>();

    private List<ValueParameter> parameters;

    /**
     * Directory that texture paths are resolved against, taken from the style's filter name.
     */
    private String resourceDir;

    public TextureParamFilter() {
    }

    @Override
    protected void applyParams(KeyframeStyle keyframeStyle, int viewportWidth, int viewportHeight,
                          int textureWidth, int textureHeight) {
        super.applyParams(keyframeStyle, viewportWidth, viewportHeight, textureWidth, textureHeight);
        GLES20.glUniform3f(orientationLocation, keyframeStyle.getRotation(), keyframeStyle.getTranslateX(),
                keyframeStyle.getTranslateY());

        // Parameter values come from getParams(), not from the keyframeStyle argument.
        KeyframeStyle currentParam = getParams();
        if (currentParam != null) {
            List<ValueParameter> params = currentParam.getParameters();
            if (params != null && params.size() >= 1) {
                for (ValueParameter param : params) {
                    if (TextUtils.equals(param.getType(), "value")) {
                        Integer integer = uniformLocations.get(param.getKey());
                        if (integer != null) {
                            GLES20.glUniform1f(integer, param.getDefaultValue());
                        }
                    }
                    if (TextUtils.equals(param.getType(), "texture")) {
                        Integer integer = uniformLocations.get(param.getKey());
                        if (integer != null) {
                            Pair<Integer, GlTexture> pair = textures.get(param.getKey());
                            if (pair != null) {
                                // pair.first is the unit enum, so the sampler gets its offset from
                                // GL_TEXTURE0. The first loaded texture sits on GL_TEXTURE0 + 4,
                                // so its sampler is set to 4.
                                GLES20.glActiveTexture(pair.first);
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pair.second.getTextureId());
                                GLES20.glUniform1i(integer, pair.first - GLES20.GL_TEXTURE0);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void bindLocations(int program) {
        super.bindLocations(program);
        orientationLocation = GLES20.glGetUniformLocation(program, "iOrientations");

        // Empty keys are skipped. A null list means only iOrientations is looked up.
        if (parameters != null && parameters.size() >= 1) {
            for (ValueParameter parameter : parameters) {
                if (TextUtils.isEmpty(parameter.getKey())) {
                    continue;
                }
                int location = GLES20.glGetUniformLocation(program, parameter.getKey());
                uniformLocations.put(parameter.getKey(), location);
            }
        }
    }


    /**
     * A null style or an empty shader keeps whatever fragment shader is already set.
     */
    @Override
    public void setParams(KeyframeStyle keyframeStyle) {
        super.setParams(keyframeStyle);
        // An effect's own shader replaces the default one.
        if (keyframeStyle != null && !TextUtils.isEmpty(keyframeStyle.getShader())) {
            setFragmentShader(keyframeStyle.getShader());
        }
    }


    @Override
    protected void loadTextures() {
        KeyframeStyle params = getParams();
        if (params != null) {
            parameters = params.getParameters();
            if (parameters != null) {
                resourceDir = params.getFilterName();
                // texture units 0-3 are left to the base renderer
                int index = 4;
                for (ValueParameter parameter : parameters) {
                    if (TextUtils.equals(parameter.getType(), "texture")
                            && !TextUtils.isEmpty(parameter.getPath())) {
                        // Joins the filter name and the parameter's relative path. Files that do
                        // not exist are skipped without taking a unit.
                        String path = resourceDir + "/" + parameter.getPath();
                        if (!new File(path).exists()) {
                            continue;
                        }
                        GlTexture texture = loadTexture(parameter.getKey(), path);
                        if (texture != null) {
                            Pair<Integer, GlTexture> pair = new Pair<>(
                                    GLES20.GL_TEXTURE0 + index, texture);
                            textures.put(parameter.getKey(), pair);
                            // The unit advances only after a texture loads, so failed decodes
                            // leave no gap. A repeated key reuses its texture but still takes the
                            // next unit.
                            index++;
                        }
                    }
                }
            }
        }
        // Base textures are loaded after the effect's own.
        super.loadTextures();
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        for (Map.Entry<String, Pair<Integer, GlTexture>> entry : textures.entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().second == null) {
                continue;
            }
            entry.getValue().second.release();
        }
        textures.clear();
    }


    /**
     * Returns the texture already stored under key. Otherwise it decodes the file into a new 2D
     * texture and recycles the bitmap after upload. Returns null if decoding fails.
     */
    private GlTexture loadTexture(String key, String path) {
        if (textures.get(key) != null && textures.get(key).second != null) {
            return textures.get(key).second;
        }
        Bitmap bitmap = BitmapUtils.decodeFile(path);
        if (bitmap == null || bitmap.isRecycled()) {

            return null;
        }
        GlTexture glTexture = GlTexture.obtainTexture2D();
        glTexture.uploadBitmap(bitmap);
        BitmapUtils.recycleBitmap(bitmap);

        return glTexture;
    }
}
