/*
 * Blends up to two filter images, left and right, into the base texture pass, each with its own
 * intensity, plus a horizontal split ratio. Each side's image comes either from a Bitmap or from a
 * Uri. The setters delete the old texture and store the new source, and onDrawPre turns that
 * source into a GL texture before onDraw binds it. Uri images are decoded on a worker thread
 * through runWorkThread and uploaded back on the draw thread through runOnDraw. The pending-Uri
 * fields keep the same Uri from being decoded again on every frame.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;

import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;
import com.jalnelix.android.lib.media.mediakit.util.FileUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;

/**
 * 滤镜，支持左右两个滤镜图片
 */
public class FilterRender extends BaseTextureRender {

    private int leftFilterImageUniform;
    private Uri leftFilterUri;
    /**
     * The Uri whose decode is in flight; it is compared by reference, so a new Uri object starts a
     * new decode.
     */
    private Uri leftFilterPendingUri;
    private int leftFilterIntensityUniform;
    private int hasLeftFilterUniform;
    /**
     * -1 means no texture; any value greater than 0 counts as loaded and stops further uploads.
     */
    private int leftFilterImageTextureId = -1;
    /**
     * Defaults to 0.8 and is kept within [0, 1] by its setter; the right intensity follows the
     * same rule.
     */
    private float leftFilterIntensity = 0.8f;
    private Bitmap leftFilterBitmap;

    /**
     * Split point in [0, 1], sent as horizontalPoint on every draw.
     */
    private float leftFilterRatio = 1f;

    private int leftFilterRatioUniform;

    private int rightFilterImageUniform;
    private Uri rightFilterUri;
    private Uri rightFilterPendingUri;
    private int rightFilterIntensityUniform;
    private int hasRightFilterUniform;
    private int rightFilterImageTextureId = -1;
    private float rightFilterIntensity = 0.8f;
    private Bitmap rightFilterBitmap;

    public FilterRender() {
        super();
        setFragmentShaderAssetPath("shader/filter_fragment.glsl");
    }

    @Override
    public void onCompileShader(int programId) {
        super.onCompileShader(programId);
        leftFilterImageUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        leftFilterIntensityUniform = GLES20.glGetUniformLocation(programId, "intensity");
        hasLeftFilterUniform = GLES20.glGetUniformLocation(programId, "texture2Empty");

        rightFilterImageUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        rightFilterIntensityUniform = GLES20.glGetUniformLocation(programId, "maskIntensity");
        hasRightFilterUniform = GLES20.glGetUniformLocation(programId, "texture3Empty");

        leftFilterRatioUniform = GLES20.glGetUniformLocation(programId, "horizontalPoint");

    }

    @Override
    public void onDrawPre() {
        super.onDrawPre();
        // These run on the draw thread before onDraw reads the texture ids, so a source set since
        // the last frame is uploaded first.
        updateLeftFilterTextureId();
        updateRightFilterTextureId();
    }

    @Override
    public void onDraw() {
        super.onDraw();
        GLES20.glUniform1f(leftFilterIntensityUniform, leftFilterIntensity);
        GLES20.glUniform1f(rightFilterIntensityUniform, rightFilterIntensity);
        // Both flags are reset every frame, so a side whose texture was deleted is drawn with its
        // flag at 0.
        GLES20.glUniform1f(hasRightFilterUniform, 0);
        GLES20.glUniform1f(hasLeftFilterUniform, 0);

        GLES20.glUniform1f(leftFilterRatioUniform, leftFilterRatio);

        // The sampler value must match the active unit: 1 for the left image here and 2 for the
        // right one below.
        if (leftFilterImageTextureId > 0) {
            GLES20.glUniform1f(hasLeftFilterUniform, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, leftFilterImageTextureId);
            GLES20.glUniform1i(leftFilterImageUniform, 1);
        }

        if (rightFilterImageTextureId > 0) {
            GLES20.glUniform1f(hasRightFilterUniform, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightFilterImageTextureId);
            GLES20.glUniform1i(rightFilterImageUniform, 2);
        }
    }

    @Override
    public void cleanTexture() {
        super.cleanTexture();

        // Clearing the pending Uri lets the next onDrawPre start a fresh decode for the Uri that
        // is still set, because its texture is now gone.
        GlUtils.deleteTexture(leftFilterImageTextureId);
        leftFilterImageTextureId = -1;
        leftFilterPendingUri = null;

        GlUtils.deleteTexture(rightFilterImageTextureId);
        rightFilterImageTextureId = -1;
        rightFilterPendingUri = null;
    }

    /********************************左滤镜************************************/
    public void setLeftFilterBitmap(Bitmap bitmap) {
        // Bitmap and Uri sources exclude each other; setting one clears the other, so
        // updateLeftFilterTextureId picks the intended source.
        leftFilterUri = null;
        GlUtils.deleteTexture(leftFilterImageTextureId);
        leftFilterImageTextureId = -1;
        leftFilterBitmap = bitmap;
    }

    private void updateLeftFilterTextureId() {
        // Once loaded, nothing happens until a setter or cleanTexture resets the id to -1.
        if (leftFilterImageTextureId > 0) {
            return;
        }

        // 由图片生成纹理
        if (leftFilterBitmap != null && !leftFilterBitmap.isRecycled()) {
            // The bitmap is kept after upload, so after cleanTexture the texture is rebuilt from
            // it on the next draw.
            leftFilterImageTextureId = GlUtils.loadTexture(leftFilterBitmap);
            return;
        }

        // Skip if this exact Uri is already being decoded, so a slow decode is not restarted on
        // every frame.
        if (leftFilterUri != null && leftFilterUri != leftFilterPendingUri) {
            Uri uri = leftFilterUri;
            leftFilterPendingUri = uri;
            runWorkThread(() -> {
                Bitmap bitmap = FileUtils.decodeUri(uri);
                runOnDraw(() -> {
                    // The pending marker is cleared only if no newer request has replaced it.
                    if (leftFilterPendingUri == uri) {
                        leftFilterPendingUri = null;
                    }
                    // The result is dropped if the Uri changed meanwhile or a texture already
                    // exists, such as one made from a bitmap. The decoded bitmap is recycled in
                    // both paths, since only the texture is kept.
                    if (uri != leftFilterUri || leftFilterImageTextureId > 0) {
                        BitmapUtils.recycleBitmap(bitmap);
                        return;
                    }
                    leftFilterImageTextureId = GlUtils.loadTexture(bitmap);
                    BitmapUtils.recycleBitmap(bitmap);
                });
            });
        }
    }

    public void setLeftFilterUri(Uri uri) {
        leftFilterBitmap = null;
        GlUtils.deleteTexture(leftFilterImageTextureId);
        leftFilterImageTextureId = -1;
        leftFilterUri = uri;
    }

    public void setLeftFilterIntensity(float value) {
        // Values outside [0, 1] are ignored.
        if (value < 0.0f || value > 1.0f) {
            return;
        }
        leftFilterIntensity = value;
    }

    public void setFilterRatio(float horizontalRatioCenter) {
        // Ratios outside [0, 1] are ignored and the previous split stays.
        if (horizontalRatioCenter < 0.0f || horizontalRatioCenter > 1.0f) {
            return;
        }
        leftFilterRatio = horizontalRatioCenter;
    }

    /**
     * ********************************右滤镜*****************************************************************
     */
    public void setRightFilterBitmap(Bitmap rightFilterBitmap) {
        rightFilterUri = null;
        GlUtils.deleteTexture(rightFilterImageTextureId);
        rightFilterImageTextureId = -1;
        this.rightFilterBitmap = rightFilterBitmap;
        // The texture is uploaded here at once instead of in onDrawPre. The bitmap is still kept,
        // so updateRightFilterTextureId can rebuild the texture after cleanTexture.
        rightFilterImageTextureId = GlUtils.loadTexture(rightFilterBitmap);

    }

    public void setRightFilterUri(Uri rightFilterUri) {
        rightFilterBitmap = null;
        GlUtils.deleteTexture(rightFilterImageTextureId);
        rightFilterImageTextureId = -1;
        this.rightFilterUri = rightFilterUri;
        // The decode starts right away, and rightFilterPendingUri is not set. The next onDrawPre
        // may therefore start a second decode for the same Uri, and the id > 0 check in each
        // callback keeps only the first upload.
        runWorkThread(() -> {
            Bitmap bitmap = FileUtils.decodeUri(rightFilterUri);
            runOnDraw(() -> {
                // Compares the captured parameter with the field, to drop results for a Uri that
                // has since been replaced.
                if (rightFilterUri != this.rightFilterUri || rightFilterImageTextureId > 0) {
                    BitmapUtils.recycleBitmap(bitmap);
                    return;
                }
                rightFilterImageTextureId = GlUtils.loadTexture(bitmap);
                BitmapUtils.recycleBitmap(bitmap);
            });
        });
    }

    private void updateRightFilterTextureId() {
        if (rightFilterImageTextureId > 0) {
            return;
        }

        // 由图片生成纹理
        if (rightFilterBitmap != null && !rightFilterBitmap.isRecycled()) {
            rightFilterImageTextureId = GlUtils.loadTexture(rightFilterBitmap);
            return;
        }

        if (rightFilterUri != null && rightFilterUri != rightFilterPendingUri) {
            Uri uri = rightFilterUri;
            rightFilterPendingUri = uri;
            runWorkThread(() -> {
                Bitmap bitmap = FileUtils.decodeUri(uri);
                runOnDraw(() -> {
                    if (rightFilterPendingUri == uri) {
                        rightFilterPendingUri = null;
                    }
                    // Same rule as the left side: a stale Uri or an existing texture discards the
                    // decoded bitmap.
                    if (uri != rightFilterUri || rightFilterImageTextureId > 0) {
                        BitmapUtils.recycleBitmap(bitmap);
                        return;
                    }
                    rightFilterImageTextureId = GlUtils.loadTexture(bitmap);
                    BitmapUtils.recycleBitmap(bitmap);
                });
            });
        }
    }

    public void setRightFilterIntensity(float value) {
        if (value < 0.0f || value > 1.0f) {
            return;
        }
        rightFilterIntensity = value;
    }
}
