/*
 * Runs a shader pair loaded from files and feeds it the parameters listed as ValueParameter
 * entries. Entries of type "value" become float uniforms; their current values live in
 * paramsValues, start at each default, and change through updateNewValue(s). Entries of type
 * "texture" decode an image from resourcePath, upload it on the draw thread and bind it to its own
 * unit, starting at 4. onCompileShader looks up locations and queues uploads, onDraw sets
 * iResolution and then each parameter uniform, and cleanTexture deletes the textures and recycles
 * their bitmaps.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.camera.utils.OpenGLUtil;
import com.jalnelix.android.lib.media.mediakit.core.render.ValueParameter;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterEffectRender extends BaseTextureRender {

    /**
     * The list order sets both the order in which uniforms are written and the order in which
     * texture units are handed out.
     */
    private List<ValueParameter> filterParams;

    private int mResolutionSizeLocation;

    /**
     * Uniform location per parameter key, filled during compile; onDraw skips any key with no
     * stored location.
     */
    private HashMap<String, Integer> shaderLocationKeys = new HashMap<>();
    private HashMap<String, Float> paramsValues = new HashMap<>();
    private String resourcePath;

    // key -> (纹理id, (纹理单元, 图片))
    private HashMap<String, Pair<Integer, Pair<Integer, Bitmap>>> textureMap = new HashMap<>();

    /**
     * @param fsh          片元着色器文件路径
     * @param vsh          顶点着色器文件路径
     * @param resourcePath 纹理图片所在目录
     * @param filterParams 效果参数
     */
    public FilterEffectRender(String fsh, String vsh, String resourcePath, List<ValueParameter> filterParams) {
        super();
        // An empty path skips the setter, leaving whatever shader the base class already holds.
        if(!TextUtils.isEmpty(fsh)) {
            File fsFile = new File(fsh);
            setFragmentShader(fsFile);
        }
        if(!TextUtils.isEmpty(vsh)) {
            File vsFile = new File(vsh);
            setVertexShader(vsFile);
        }

        this.resourcePath = resourcePath;
        this.filterParams = filterParams;

        if (filterParams != null) {
            // A fresh map replaces the initial one and holds only "value" keys at their defaults.
            paramsValues = new HashMap<>();
            for (ValueParameter param : filterParams) {
                if(TextUtils.equals(param.getType(), "value")) {
                    paramsValues.put(param.getKey(), param.getDefaultValue());
                }
            }
        }
    }

    public void updateNewValue(Pair<String, Float> newValue){
        if (paramsValues != null) {
            // Any key can be stored, but onDraw reads only the keys listed as "value" in
            // filterParams.
            paramsValues.put(newValue.first, newValue.second);
        }
    }

    public void updateNewValues(HashMap<String, Float> newValues){
        if (paramsValues != null) {
            paramsValues.putAll(newValues);
        }
    }

    @Override
    public void onDraw() {
        super.onDraw();
        GLES20.glUniform2f(mResolutionSizeLocation, getWidth(), getHeight());

        if(filterParams != null && filterParams.size() >= 1) {
            for (ValueParameter value : filterParams) {
                if(TextUtils.equals(value.getType(), "value")) {
                    Integer location = shaderLocationKeys.get(value.getKey());
                    if(location != null) {
                        // Falls back to the entry's default when no value is stored under its key.
                        float newValue = value.getDefaultValue();
                        Float newFloatValue = paramsValues.get(value.getKey());
                        if(newFloatValue != null) {
                            newValue = newFloatValue;
                        }

                        GLES20.glUniform1f(location, newValue);
                    }
                } else if(TextUtils.equals(value.getType(), "texture")) {

                    Pair<Integer, Pair<Integer, Bitmap>> textureMapKey = textureMap.get(value.getKey());
                    // Only textures whose image decoded have a location, so all other entries are
                    // skipped.
                    if (textureMapKey != null && textureMapKey.second != null && textureMapKey.second.second != null) {
                        Integer location = shaderLocationKeys.get(value.getKey());
                        if (location != null) {
                            Pair<Integer, Pair<Integer, Bitmap>> pairToUse = textureMap.get(value.getKey());
                            if (pairToUse != null) {
                                GLES20.glActiveTexture(pairToUse.second.first);
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pairToUse.first);
                                // glUniform1i needs a unit index, so the stored GL_TEXTURE0 + n
                                // enum is turned back into n.
                                GLES20.glUniform1i(location, pairToUse.second.first - GLES20.GL_TEXTURE0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCompileShader(int programId) {
        super.onCompileShader(programId);

        mResolutionSizeLocation = GLES20.glGetUniformLocation(programId, "iResolution");

        // Parameter textures start at unit 4, and each decoded image takes the next one; for
        // example, three images use units 4, 5 and 6.
        int textureNum = 4;
        if(filterParams != null && filterParams.size() >= 1) {
            for (ValueParameter value : filterParams) {
                if(TextUtils.isEmpty(value.getKey())) {
                    continue;
                } else if(TextUtils.equals(value.getType(), "texture")) {
                    if(!TextUtils.isEmpty(value.getPath())) {
                        File textureFile = new File(resourcePath + "/" + value.getPath());
                        if(textureFile.exists()) {
                            Bitmap bitmap = BitmapUtils.decodeFile(resourcePath + "/" + value.getPath());
                            if (bitmap != null) {
                                Pair<Integer, Bitmap> textureBitmapPair = new Pair<>(GLES20.GL_TEXTURE0 + textureNum, bitmap);
                                // A placeholder with id -1 makes the key visible to the location
                                // lookup below before the queued upload replaces it with the real
                                // id.
                                textureMap.put(value.getKey(), new Pair<>(-1, textureBitmapPair));
                                setTextureBitmap(value.getKey(), -1, textureNum++, bitmap);
                            }
                        }
                    }

                    Pair<Integer, Pair<Integer, Bitmap>> textureMapKey = textureMap.get(value.getKey());
                    if (textureMapKey != null && textureMapKey.second != null && textureMapKey.second.second != null) {
                        // A location is requested only for texture keys whose image was decoded.
                        int location = GLES20.glGetUniformLocation(programId, value.getKey());
                        shaderLocationKeys.put(value.getKey(), location);
                    }

                } else if(TextUtils.equals(value.getType(), "value")) {
                    int location = GLES20.glGetUniformLocation(programId, value.getKey());
                    shaderLocationKeys.put(value.getKey(), location);
                }
            }
        }
    }

    /**
     * 设置纹理图片
     *
     * @param key         对应fsh中的参数key
     * @param value       已生成纹理id，-1表示尚未生成
     * @param textureBind 纹理单元序号, 对应GLES20.GL_TEXTURE0 ~ GLES20.GL_TEXTURE31，需要使用方自己保证唯一性
     */
    public void setTextureBitmap(final String key, final int value, final int textureBind, final Bitmap bitmap) {

        // Null or recycled bitmaps are ignored and no upload is queued.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Only -1 triggers an upload; any other id leaves textureMap unchanged.
                if (value == -1) {
                    if (bitmap == null || bitmap.isRecycled()) {
                        return;
                    }

                    // The unit is activated first so the new texture is created and bound on it.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureBind);
                    int glTextureId = OpenGLUtil.loadTexture(bitmap, -1, false);
                    Pair<Integer, Bitmap> pair = new Pair<>(GLES20.GL_TEXTURE0 + textureBind, bitmap);
                    // The real id replaces the placeholder, and the bitmap stays in the map until
                    // cleanTexture recycles it.
                    textureMap.put(key, new Pair<>(glTextureId, pair));
                }
            }
        });
    }

    @Override
    public void cleanTexture() {
        super.cleanTexture();

        if (textureMap != null & textureMap.size() > 0) {

            Set<Map.Entry<String, Pair<Integer, Pair<Integer, Bitmap>>>> set = textureMap.entrySet();

            for (Map.Entry<String, Pair<Integer, Pair<Integer, Bitmap>>> entry : set) {
                if (entry != null && entry.getValue() != null) {
                    // Deletes each stored texture id, including -1 placeholders whose upload never
                    // ran, then recycles the bitmap the texture was made from.
                    GlUtils.deleteTexture(entry.getValue().first);
                    if (entry.getValue().second != null) {
                        Bitmap bitmap = entry.getValue().second.second;
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
    }
}
