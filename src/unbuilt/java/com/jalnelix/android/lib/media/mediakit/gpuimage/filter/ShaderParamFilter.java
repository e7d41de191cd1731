/*
 * Drives a shader whose uniforms come from a list of ValueParameter entries: "value" entries
 * become float uniforms, and "texture" entries become images read from assetDir and bound to their
 * own texture units. findLocations runs when the program loads; it decodes each image, queues its
 * upload for the next frame and records uniform locations. bindDrawState then sets iResolution to
 * the output size and, on every draw, pushes each value and binds each texture. onDestroy deletes
 * the GL textures and recycles their bitmaps.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.jalnelix.android.lib.media.mediakit.camera.gl.TextureUtils;
import com.jalnelix.android.lib.media.mediakit.core.render.ValueParameter;
import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShaderParamFilter extends VertexCoords {
    private int resolutionLocation;
    private HashMap<String, Integer> uniformLocations;
    private String assetDir;
    private List<ValueParameter> parameters;
    // key -> (texture id, (texture unit, bitmap))
    private HashMap<String, Pair<Integer, Pair<Integer, Bitmap>>> textures;
    /**
     * Values stored here per key override a parameter's default in bindDrawState, and keys absent
     * here fall back to getDefaultValue.
     */
    private HashMap<String, Float> floatValues;

    @Override
    public void bindDrawState() {
        super.bindDrawState();
        GLES20.glUniform2f(resolutionLocation, getWidth(), getHeight());

        if (this.parameters == null || this.parameters.size() < 1) return;

        for (ValueParameter parameter : parameters) {
            if (TextUtils.equals(parameter.getType(), "value")) {
                Integer uniformLocation = uniformLocations.get(parameter.getKey());
                // Keys with no recorded location are left unset.
                if (uniformLocation == null) continue;

                float value = parameter.getDefaultValue();
                Float floatValue = floatValues.get(parameter.getKey());
                if (floatValue != null) {
                    value = floatValue.floatValue();
                }
                GLES20.glUniform1f(uniformLocation, value);
            } else if (TextUtils.equals(parameter.getType(), "texture")) {
                Pair<Integer, Pair<Integer, Bitmap>> pair = textures.get(parameter.getKey());
                // Only textures whose image was decoded carry a bitmap here, so parameters whose
                // file was missing are skipped.
                if (pair == null || pair.second == null || pair.second.second == null)
                    continue;
                Integer uniformLocation = uniformLocations.get(parameter.getKey());
                if (uniformLocation == null) continue;

                Pair<Integer, Pair<Integer, Bitmap>> texture = textures.get(parameter.getKey());
                if (texture != null) {
                    GLES20.glActiveTexture(texture.second.first);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.first);

                    // The sampler takes the unit index, not the enum, so GL_TEXTURE0 + 4 gives 4.
                    GLES20.glUniform1i(uniformLocation, texture.second.first - GLES20.GL_TEXTURE0);
                }
            }
        }
    }

    @Override
    public void findLocations(int id) {
        super.findLocations(id);
        resolutionLocation = GLES20.glGetUniformLocation(id, "iResolution");

        if (this.parameters == null || this.parameters.size() < 1) return;

        // Image textures take units from 4 up, one per decoded image in list order: the first gets
        // GL_TEXTURE4 and the second GL_TEXTURE5. The base class binds the input texture on unit
        // 0.
        int index = 4;
        for (ValueParameter parameter : parameters) {
            if (TextUtils.isEmpty(parameter.getKey())) continue;
            if (TextUtils.equals(parameter.getType(), "texture")) {
                if (!TextUtils.isEmpty(parameter.getPath())) {
                    String imgPath = assetDir + "/" + parameter.getPath();
                    File file = new File(imgPath);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapUtils.decodeFile(imgPath);
                        if (bitmap != null) {
                            Pair<Integer, Bitmap> pair = new Pair<>(GLES20.GL_TEXTURE0 + index, bitmap);
                            // A placeholder id of -1 is stored now so the uniform lookup below
                            // finds the entry. The upload queued on the next line replaces it with
                            // the real id.
                            textures.put(parameter.getKey(), new Pair<>(-1, pair));
                            // The upload runs from the base class's pending tasks. process runs
                            // those after the program is loaded and before bindDrawState, so the
                            // texture exists by the first draw.
                            uploadTexture(parameter.getKey(), -1, index, bitmap);
                            index++;
                        }
                    }
                }

                Pair<Integer, Pair<Integer, Bitmap>> pair = textures.get(parameter.getKey());
                if (pair == null || pair.second == null || pair.second.second == null)
                    continue;
                // A texture uniform is looked up only when its image was decoded.
                int location = GLES20.glGetUniformLocation(id, parameter.getKey());
                uniformLocations.put(parameter.getKey(), location);
            } else if (TextUtils.equals(parameter.getType(), "value")) {
                int location = GLES20.glGetUniformLocation(id, parameter.getKey());
                uniformLocations.put(parameter.getKey(), location);
            }
        }
    }

    /**
     * Null or recycled bitmaps are dropped at once, and the rest are uploaded during the next
     * process call through runOnNextFrame.
     */
    public void uploadTexture(final String key, final int textureId, final int unit, final Bitmap bitmap) {
        if (bitmap != null && bitmap.isRecycled()){
            return;
        }
        if (bitmap == null){
            return;
        }
        runOnNextFrame(new Runnable() {
            @Override
            public void run() {
                // Only a placeholder id of -1 triggers an upload. The bitmap is checked again
                // because it may have been recycled while the task waited.
                if (textureId == -1 && bitmap != null && !bitmap.isRecycled()) {
                    // The unit is made active before loading, and the stored entry keeps it as
                    // GL_TEXTURE0 + unit for bindDrawState.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                    int id = TextureUtils.loadTexture(bitmap, -1, false);
                    Pair<Integer, Bitmap> pair = new Pair<>(GLES20.GL_TEXTURE0 + unit, bitmap);
                    textures.put(key, new Pair<>(id, pair));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every entry's GL texture and bitmap are freed, but the map itself is left as it is.
        if (textures != null && textures.size() > 0) {
            for (Map.Entry<String, Pair<Integer, Pair<Integer, Bitmap>>> entry : textures.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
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
