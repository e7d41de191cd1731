/*
 * Draws one sticker, either still images or an animated GIF, as a quad placed in viewport pixels.
 * The constructor sorts the GpuSticker's source into a list of FrameBitmapFile entries or a single
 * GifFile. onDrawPre creates GL textures lazily, decoding URI frames on a worker thread first,
 * then picks the frame due at the current presentation time, places the sticker and rebuilds the
 * MVP from the ortho projection set in onViewPortChange. For a GIF, onDraw copies the next frame
 * into the bound texture on each call. cleanTexture drops GL objects and frame timing; release
 * also frees decoded bitmaps.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.render;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSticker;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.GifTexImage2D;
import pl.droidsonroids.gif.InputSource;

public class StickerRender extends BaseTextureRender {
    /**
     * The MVP is projectMatrix times modelMatrix, rebuilt in updateMatrix on every pre-draw.
     */
    private float[] mvpMatrix = new float[16];
    private float[] projectMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    private GpuSticker sticker;

    public void setSticker(GpuSticker sticker) {
        this.sticker = sticker;
    }

    /**
     * Sticker size in viewport pixels, set when a frame texture or the GIF decoder is created; it
     * drives the model scale and the hit box in isSelectable.
     */
    private float stickerWidth = 0, stickerHeight = 0;


    private GifFile gifTexture;
    private List<FrameBitmapFile> frameBitmapTextures = new ArrayList<>();
    /**
     * The lowest frame index updateFrameBitmap may pick next.
     */
    private int nextFrameIndex = 0;
    /**
     * A value of 0 means no frame has been timed yet, so the next update switches frames at once.
     */
    private long frameTime = 0;//上一帧的时间戳
    private long presentationTimeUs;

    private int bitmapTextureId = -1;
    private int gifTextureId = -1;
    private GifTexImage2D gifTexImage2D;
    /**
     * The GIF frame to copy in on the next onDraw; it wraps modulo the frame count.
     */
    private int gifFrameIndex = 0;

    public StickerRender(GpuSticker sticker) {
        this.sticker = sticker;
        initStick();
    }

    /**
     * For still images the order of preference is an intact in-memory bitmap, then the file list,
     * then a resource id. The file list skips missing files and names ending in "gif" in any case.
     * For a GIF, a resource id wins over the file list, and only the first file is used.
     */
    private void initStick() {
        if (!sticker.isGif(getContext())) {
            if (sticker.getBitmap() != null && !sticker.getBitmap().isRecycled()) {
                frameBitmapTextures.add(new FrameBitmapFile(sticker.getBitmap()));
            } else if (sticker.getFileList() != null && sticker.getFileList().size() > 0) {
                for (File entry : sticker.getFileList()) {
                    if (entry == null || !entry.exists()) {
                        continue;
                    }
                    if (!entry.getName().toLowerCase().endsWith("gif")) {
                        frameBitmapTextures.add(new FrameBitmapFile(Uri.fromFile(entry)));
                    }
                }
            } else if (sticker.getResId() > 0) {
                frameBitmapTextures.add(new FrameBitmapFile(buildUri(sticker.getResId())));
            }
        } else {
            if (sticker.getResId() > 0) {
                gifTexture = new GifFile(buildUri(sticker.getResId()));
            } else if (sticker.getFileList() != null && sticker.getFileList().size() > 0) {
                gifTexture = new GifFile(Uri.fromFile(sticker.getFileList().get(0)));
            }
        }
    }


    @Override
    public void onDrawPre() {
        // Textures are made first because they set stickerWidth/Height, which updateMatrix needs.
        super.onDrawPre();
        if (gifTexture != null) {
            createGifTexImage2D();
            createGifTexture();
        } else {
            //创建bitmap对应的textureid
            createBitmapTextureId();
            updateFrameBitmap();
        }
        initStickerLocation();
        updateMatrix();
    }

    /**
     * getFrameGifSpeed() is scaled by 1000 to compare with the microsecond gap. With speed 40,
     * frameTime 1,000,000 and time 1,020,000, the test is 40,000 - 20,000 > 0, so the frame is
     * kept; at 1,040,000 it advances. While presentationTimeUs stays 0, frameTime stays 0 too, so
     * every call advances a frame.
     */
    private void updateFrameBitmap() {
        boolean needUpdate = false;

        long videoRangeTime = presentationTimeUs - frameTime;
        if ((sticker.getFrameGifSpeed() * 1000) - videoRangeTime > 0 && frameTime > 0) {
            //不需要更新
            return;
        }

        //更新了间隔时间后再update texturecache
        for (int index = 0; index < frameBitmapTextures.size(); index++) {
            int textureId = frameBitmapTextures.get(index).getTextureId();
            if (index >= nextFrameIndex && textureId > 0) {
                //有资源的游标
                needUpdate = true;
                bitmapTextureId = textureId;
                frameTime = presentationTimeUs;
                nextFrameIndex = index + 1;
                if (nextFrameIndex > frameBitmapTextures.size() - 1) {
                    nextFrameIndex = 0;
                }
                //直接退出循环
                break;
            }
        }
        //遍历结束，就循环索引从头来
        if (!needUpdate) {
            //没有更新至少从头开始
            nextFrameIndex = 0;
        }
    }


    public void setPresentationTimeUs(long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
        // Resetting on 0 matters: without it, a restart would leave presentationTimeUs - frameTime
        // negative, and the old frame would hold until time passed the previous stamp.
        if (presentationTimeUs == 0) {
            frameTime = 0;
        }
    }

    /**
     * This runs in two passes across calls. A URI entry with no bitmap is decoded on a worker
     * thread. On a later pre-draw, once its bitmap is set, the texture is uploaded here on the GL
     * thread.
     */
    private void createBitmapTextureId() {
        for (FrameBitmapFile textureInfo : frameBitmapTextures) {
            if (textureInfo.needBitmap()) {
                runWorkThread(() -> {
                    InputStream ims = null;
                    try {
                        ims = getContext().getContentResolver().openInputStream(textureInfo.getUri());
                        Bitmap bitmap = BitmapFactory.decodeStream(ims);
                        textureInfo.setBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (ims != null) {
                            try {
                                ims.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Bitmap needbitmap = textureInfo.getBitmap();
                if (textureInfo.getTextureId() <= 0 && needbitmap != null && !needbitmap.isRecycled()) {
                    //生成纹理贴图ID
                    int stickerTexId = GlUtils.loadTexture(needbitmap);
                    textureInfo.setTextureId(stickerTexId);
                    int stickerWidth = textureInfo.getBitmap().getWidth();
                    int stickerHeight = textureInfo.getBitmap().getHeight();
                    // With a positive target width the height keeps the aspect ratio: a 200x100
                    // bitmap at scaleWidth 300 becomes 300x150. Each upload overwrites the size,
                    // so the last frame loaded sets it.
                    float scaleWidth = sticker.getWidth(getWidth());
                    if (scaleWidth > 0) {
                        this.stickerWidth = scaleWidth;
                        this.stickerHeight = stickerHeight * scaleWidth / stickerWidth;
                    } else {
                        this.stickerWidth = stickerWidth;
                        this.stickerHeight = stickerHeight;
                    }
                    // A URI-loaded bitmap is freed after upload because it can be decoded again. A
                    // directly supplied bitmap (uri null) is left untouched.
                    if (textureInfo.getUri() != null) {
                        needbitmap.recycle();
                        textureInfo.setBitmap(null);
                    }
                }
            }
        }
    }

    /**
     * While isInitTranslate() is false, the translation is recomputed from the sticker rect and
     * the viewport size on each pre-draw.
     */
    private void initStickerLocation() {
        if (!sticker.isInitTranslate()) {
            sticker.setTranslateX(sticker.getRect().getX(getWidth()));
            sticker.setTranslateY(sticker.getRect().getY(getHeight()));
        }
    }


    /**
     * Builds the GIF decoder once. If that throws, the error is logged, gifTexImage2D stays null,
     * and the next pre-draw tries again. Sizing follows the same aspect rule as still frames.
     */
    private void createGifTexImage2D() {
        if (gifTexImage2D == null && gifTexture != null) {
            try {
                if (gifTexture.getUri() != null) {
                    InputSource.UriSource uriSource = new InputSource.UriSource(getContext().getContentResolver(), gifTexture.getUri());
                    GifOptions gifOptions = new GifOptions();
                    gifTexImage2D = new GifTexImage2D(uriSource, gifOptions);
                }
                int stickerWidth = gifTexImage2D.getWidth();
                int stickerHeight = gifTexImage2D.getHeight();
                float scaleWidth = sticker.getWidth(getWidth());
                gifFrameIndex = 0;
                if (scaleWidth > 0) {
                    this.stickerWidth = scaleWidth;
                    this.stickerHeight = stickerHeight * scaleWidth / stickerWidth;
                } else {
                    this.stickerWidth = stickerWidth;
                    this.stickerHeight = stickerHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClearDraw() {

    }

    @Override
    public void onViewPortChange(int width, int height) {
        super.onViewPortChange(width, height);
        // Maps x from 0 to width and y from 0 to height, with y pointing up, so translations are
        // viewport pixels from the bottom-left corner.
        Matrix.orthoM(projectMatrix, 0, 0, width, 0, height, -1f, 1f);
    }

    @Override
    public void onDraw() {
        // The copy runs after the base draw, so each draw shows the frame copied on the previous
        // call. The first draw uses the texture as allocated in createGifTexture. The copy goes
        // into whatever is bound to GL_TEXTURE_2D. With 5 frames, index 4 wraps to 0.
        super.onDraw();
        if (gifTexImage2D != null) {
            gifTexImage2D.seekToFrame(gifFrameIndex);
            gifTexImage2D.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0);
            gifFrameIndex = (gifFrameIndex + 1) % gifTexImage2D.getNumberOfFrames();
        }
    }

    @Override
    public int getBindTextureId() {
        // The GIF texture is preferred once it exists; otherwise the current still frame is used.
        return gifTextureId <= 0 ? bitmapTextureId : gifTextureId;
    }

    private void createGifTexture() {
        if (gifTextureId <= 0 && gifTexImage2D != null) {
            gifTextureId = GlUtils.createTexture();
            // Allocates storage at the GIF's size with no data; frame pixels arrive later through
            // glTexSubImage2D in onDraw.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, gifTexImage2D.getWidth(), gifTexImage2D.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
    }

///////////////////////////////////////位置处理/////////////////////////////////////

    private void updateMatrix() {
        // android.opengl.Matrix post-multiplies, so vertices pass through these steps from last to
        // first. A -1..1 quad is scaled to full size, rotated by getRotate() degrees about its
        // centre, then shifted so its unrotated corner lands at the translation. Translation
        // (100,50) with size 200x100 spans x 100..300 and y 50..150.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, sticker.getTranslateX(), sticker.getTranslateY(), 0);
        Matrix.translateM(modelMatrix, 0, stickerWidth / 2, stickerHeight / 2, 0);
        Matrix.rotateM(modelMatrix, 0, sticker.getRotate(), 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, stickerWidth / 2, stickerHeight / 2, 1);
        Matrix.multiplyMM(mvpMatrix, 0, projectMatrix, 0, modelMatrix, 0);
        setPositionMatrix(mvpMatrix);
    }

    /**
     * Uses the same pixel space as the projection, so a positive dy moves the sticker up.
     */
    public void translate(float dx, float dy) {
        sticker.setTranslateY(sticker.getTranslateY() + dy);
        sticker.setTranslateX(sticker.getTranslateX() + dx);
    }


    public boolean isSelectable(float touchx, float touchy) {
        // The test uses the unrotated box from updateMatrix. Before any texture sets a size, the
        // rect is empty and contains returns false.
        RectF rect = new RectF(sticker.getTranslateX(),
                sticker.getTranslateY(),
                sticker.getTranslateX() + stickerWidth,
                sticker.getTranslateY() + stickerHeight
        );
        return rect.contains(touchx, touchy);
    }

    public GpuSticker getSticker() {
        return sticker;
    }


    @Override
    public void cleanTexture() {
        super.cleanTexture();
        GlUtils.deleteTexture(gifTextureId);
        for (FrameBitmapFile textureInfo : frameBitmapTextures) {
            GlUtils.deleteTexture(textureInfo.getTextureId());
            textureInfo.setTextureId(-1);
        }
        gifTextureId = bitmapTextureId = -1;
        nextFrameIndex = 0;
        try {
            if (gifTexImage2D != null) {
                gifTexImage2D.recycle();
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        gifTexImage2D = null;
        frameTime = 0;
        presentationTimeUs = 0;
    }

    @Override
    public void release() {
        // recycleBitmap frees only URI-decoded bitmaps, not directly supplied ones. Clearing the
        // list leaves nothing to draw afterwards.
        super.release();
        for (FrameBitmapFile textureInfo : frameBitmapTextures) {
            textureInfo.recycleBitmap();
        }
        frameBitmapTextures.clear();
    }


    private Uri buildUri(int resId) {
        final Resources resources = getContext().getResources();
        final Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resId))
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build();
        return uri;
    }

    /**
     * One still frame: either a bitmap given directly (uri null) or a URI decoded later. The
     * bitmap accessors are synchronized because the worker thread sets the bitmap while the GL
     * thread reads it.
     */
    class FrameBitmapFile {
        private Uri uri;
        private Bitmap bitmap;
        private int bitmapTextureId;

        public FrameBitmapFile(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public FrameBitmapFile(Uri uri) {
            this.uri = uri;
        }

        public synchronized Bitmap getBitmap() {
            return bitmap;
        }

        public synchronized void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setTextureId(int textureId) {
            this.bitmapTextureId = textureId;
        }

        public Uri getUri() {
            return uri;
        }

        public synchronized void recycleBitmap() {
            if (uri != null && bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        public int getTextureId() {
            return bitmapTextureId;
        }

        /**
         * True only for URI entries with no texture and no usable bitmap, meaning frames still to
         * be decoded.
         */
        public boolean needBitmap() {
            return bitmapTextureId <= 0 && (getBitmap() == null || getBitmap().isRecycled()) && uri != null;
        }
    }

    class GifFile {
        Uri uri;

        public GifFile(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public boolean isMix() {
        return sticker.isMix();
    }
}
