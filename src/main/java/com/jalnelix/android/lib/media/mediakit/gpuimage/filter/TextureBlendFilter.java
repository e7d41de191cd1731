/*
 * Draws the input through filter_fragment.glsl with up to two extra textures on units 1 and 2,
 * plus intensity, mask intensity and horizontal point uniforms. Each extra texture comes from a
 * Bitmap, uploaded on the GL pass, or from a Uri, decoded by a queued task and uploaded just
 * before a later draw. The texture2Empty and texture3Empty flags tell the shader which extra
 * textures are present. onDestroy deletes the GL textures but keeps their sources, so
 * onInitialized can load them again.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

public class TextureBlendFilter extends GpuFilter {
    private int texture2Id = -1;
    private Uri texture2Uri;
    private Bitmap texture2Bitmap;
    private float intensity = 0.8f;

    private int texture3Id = -1;
    private Uri texture3Uri;
    private Bitmap texture3Bitmap;
    private float maskIntensity = 0.8f;

    private float horizontalPoint = 1.0f;

    private int inputTexture2Location;
    private int intensityLocation;
    private int texture2EmptyLocation;
    private int texture3EmptyLocation;
    private int inputTexture3Location;
    private int maskIntensityLocation;
    private int horizontalPointLocation;

    public TextureBlendFilter() {
        super();
        setFragmentShaderAsset("shader/filter_fragment.glsl");
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        inputTexture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
        texture2EmptyLocation = GLES20.glGetUniformLocation(program, "texture2Empty");
        inputTexture3Location = GLES20.glGetUniformLocation(program, "inputImageTexture3");
        maskIntensityLocation = GLES20.glGetUniformLocation(program, "maskIntensity");
        texture3EmptyLocation = GLES20.glGetUniformLocation(program, "texture3Empty");
        horizontalPointLocation = GLES20.glGetUniformLocation(program, "horizontalPoint");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        loadTexture2();
        loadTexture3();
    }

    @Override
    public void onDrawPrepared() {
        super.onDrawPrepared();
        GLES20.glUniform1f(intensityLocation, intensity);
        GLES20.glUniform1f(maskIntensityLocation, maskIntensity);
        // Both flags are reset to 0 every draw and set to 1 only for a texture with a positive id,
        // so a deleted or still-loading texture reads as absent.
        GLES20.glUniform1f(texture3EmptyLocation, 0.0f);
        GLES20.glUniform1f(texture2EmptyLocation, 0.0f);
        GLES20.glUniform1f(horizontalPointLocation, horizontalPoint);

        if (texture2Id > 0) {
            GLES20.glUniform1f(texture2EmptyLocation, 1.0f);
            // The sampler uniform receives the texture unit number, 1 here and 2 below, not the
            // texture id.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
            GLES20.glUniform1i(inputTexture2Location, 1);
        }

        if (texture3Id > 0) {
            GLES20.glUniform1f(texture3EmptyLocation, 1.0f);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture3Id);
            GLES20.glUniform1i(inputTexture3Location, 2);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlUtils.deleteTexture(texture2Id);
        texture2Id = -1;
        
        GlUtils.deleteTexture(texture3Id);
        texture3Id = -1;
    }

    public void setTexture2Bitmap(Bitmap texture) {
        // 清除Uri
        texture2Uri = null;
        
        // The old texture is deleted right away, and the new bitmap is uploaded by the queued
        // loadTexture2 on the GL pass.
        GlUtils.deleteTexture(texture2Id);
        texture2Id = -1;
        texture2Bitmap = texture;
        runOnDraw(this::loadTexture2);
    }

    private void loadTexture2() {
        if (texture2Id > 0) {
            return;
        }

        // A bitmap takes priority over a Uri; a recycled bitmap is ignored.
        if (texture2Bitmap != null && !texture2Bitmap.isRecycled()) {
            // 加载Bitmap
            texture2Id = GlUtils.loadTexture(texture2Bitmap);
            return;
        }

        if (texture2Uri != null) {
            // 加载Uri
            runOnDraw(this::loadTexture2FromUri);
        }
    }

    /**
     * Decoding runs on the draw queue, and the upload is queued again for the next draw-prepared
     * step, where the temporary bitmap is recycled after upload.
     */
    private void loadTexture2FromUri() {
        Bitmap bitmap = FileUtils.decodeUri(texture2Uri);
        runOnDrawPrepared(() -> uploadTexture2(bitmap));
    }

    private void uploadTexture2(Bitmap bitmap) {
        texture2Id = GlUtils.loadTexture(bitmap);
        BitmapUtils.recycleBitmap(bitmap);
    }

    public void setIntensity(float intensity) {
        // Values outside 0..1 are ignored: 1.2 leaves the previous intensity, while 0.5 is stored.
        if (intensity < 0 || intensity > 1) {
            return;
        }
        this.intensity = intensity;
    }

    private void loadTexture3() {
        if (texture3Id > 0) {
            return;
        }

        if (texture3Bitmap != null && !texture3Bitmap.isRecycled()) {
            // 加载Bitmap
            texture3Id = GlUtils.loadTexture(texture3Bitmap);
            return;
        }

        if (texture3Uri != null) {
            // 加载Uri
            runOnDraw(this::loadTexture3FromUri);
        }
    }

    private void loadTexture3FromUri() {
        Bitmap bitmap = FileUtils.decodeUri(texture3Uri);
        runOnDrawPrepared(() -> uploadTexture3(bitmap));
    }

    private void uploadTexture3(Bitmap bitmap) {
        texture3Id = GlUtils.loadTexture(bitmap);
        BitmapUtils.recycleBitmap(bitmap);
    }
}
