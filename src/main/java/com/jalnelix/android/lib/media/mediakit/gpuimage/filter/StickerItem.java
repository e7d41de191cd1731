/*
 * Draws one sticker, either a sequence of still frames or an animated GIF, as a textured quad
 * placed in output pixel coordinates. onInitialized loads the source, computes the on-screen size,
 * and fills in a default position when the sticker has none. It then builds the
 * model-view-projection matrix. While drawing, the GIF path uploads the next decoded frame into
 * its texture on each draw, and the frame path switches staticTexture by elapsed time;
 * getTextureId reports whichever texture is active. onDestroy frees GL objects but keeps the frame
 * sources so they can be loaded again.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSticker;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.GifTexImage2D;
import pl.droidsonroids.gif.InputSource;

/**
 * 贴纸
 */
public class StickerItem extends GpuFilter {
    // 当前帧的静态纹理
    private int staticTexture;
    private long currentTime;
    private List<StickerFrame> frames;

    private long frameTimestamp;
    private float width;
    private float height;
    /**
     * Orthographic projection over the output in pixels, set in onSizeChanged; updateMatrix
     * combines it with modelMatrix into mvpMatrix.
     */
    private float[] projectionMatrix;
    private float[] modelMatrix;
    private float[] mvpMatrix;

    private GifSource gifSource;
    private int gifFrameIndex;
    private GifTexImage2D gifDrawable;
    private int gifTexture;
    private GpuSticker sticker;
    private int frameIndex;

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (gifSource != null) {
            // 动图
            loadGif();
            createGifTexture();
        } else {
            // 多图
            loadStaticFrames();
            advanceFrame();
        }
        applyStickerSize();
        updateMatrix();
    }

    /**
     * Timing example: with getFrameGifSpeed()*1000 equal to 100 and 60 units elapsed since
     * frameTimestamp, 40 remain and the frame stays; at 100 or more elapsed it switches.
     */
    private void advanceFrame() {
        // Stays on the current frame until getFrameGifSpeed() * 1000 units of currentTime have passed. A
        // frameTimestamp of 0 forces a switch.
        if (sticker.getFrameGifSpeed() * 1000 - (currentTime - frameTimestamp) > 0 && frameTimestamp > 0) {
            // 还没到下一轮
            return;
        }
        // 下一轮，从上一帧开始
        boolean match = false;
        // Frames without a texture are skipped: with frames [t0, none, t2] and frameIndex 1, t2 is
        // shown and frameIndex wraps to 0; with [t0, t1, t2] the index runs 1, 2, then 0.
        for (int i = 0; i < frames.size(); ++i) {
            StickerFrame frame = frames.get(i);
            int texture = frame.getTextureId();
            if (i >= frameIndex && texture > 0) {
                staticTexture = texture;
                match = true;
                frameTimestamp = currentTime;
                frameIndex = i + 1;
                if (frameIndex > frames.size() - 1) {
                    frameIndex = 0;
                }
                break;
            }
        }
        // 不能找下一帧时，回到第一帧
        if (!match) {
            // staticTexture and frameTimestamp stay unchanged, so the old frame keeps showing and
            // the next call searches from frame 0.
            frameIndex = 0;
        }
    }

    /**
     * 加载贴纸图片
     */
    private void loadStaticFrames() {
        for (StickerFrame frame : frames) {
            // A Uri frame is only decoded here, on a queued task; its texture is uploaded on a
            // later pass, when the bitmap is set and needsLoading is therefore false.
            if (frame.needsLoading()) {
                // 从Uri读取
                runOnDraw(()-> loadFrameFromUri(frame));
            } else {
                Bitmap bitmap = frame.getBitmap();
                if (frame.getTextureId() <= 0 && bitmap != null && !bitmap.isRecycled()) {
                    frame.setTextureId(GlUtils.loadTexture(bitmap));
                    int bitmapWidth = frame.getBitmap().getWidth();
                    int bitmapHeight = frame.getBitmap().getHeight();
                    // Each uploaded frame overwrites width and height, so the last frame loaded
                    // sets the sticker size; configWidth 200 with a 400x300 bitmap gives 200x150.
                    float configWidth = sticker.mapX(getWidth());
                    if (configWidth > 0) {
                        width = configWidth;
                        height = configWidth * bitmapHeight / bitmapWidth;
                    } else {
                        width = bitmapWidth;
                        height = bitmapHeight;
                    }
                    // 销毁
                    if (frame.getUri() != null) {
                        // Only Uri-backed bitmaps are dropped after upload, since they can be
                        // decoded again; bitmaps supplied directly are kept.
                        bitmap.recycle();
                        frame.setBitmap(null);
                    }
                }
            }
        }
    }

    private void loadFrameFromUri(StickerFrame frame) {
        InputStream inputStream = null;
        try {
            inputStream = getContext().getContentResolver().openInputStream(frame.getUri());
            // A failed open or decode is only printed; the frame is left without a usable bitmap
            // and without a texture.
            frame.setBitmap(BitmapFactory.decodeStream(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 计算位置
     */
    private void applyStickerSize() {
        if (!sticker.hasPosition()) {
            //  不存在位置信息，自己更新新位置
            sticker.setOffsetX(sticker.getBounds().mapCenterX(getWidth()));
            sticker.setOffsetY(sticker.getBounds().mapHeight(getHeight()));
        }
    }

    /**
     * 加载贴纸动图
     */
    private void loadGif() {
        if (gifDrawable != null) {
            return;
        }
        if (gifSource == null) {
            return;
        }
        try {
            if (gifSource.getUri() != null) {
                gifDrawable = new GifTexImage2D(
                        new InputSource.UriSource(getContext().getContentResolver(), gifSource.getUri()),
                        new GifOptions());
            }
            int gifWidth = gifDrawable.getWidth();
            int gifHeight = gifDrawable.getHeight();
            // Same sizing rule as still frames: a positive mapped width keeps the GIF's aspect
            // ratio, otherwise the GIF's own pixel size is used.
            float configWidth = sticker.mapX(getWidth());
            gifFrameIndex = 0;
            if (configWidth > 0) {
                width = configWidth;
                height = configWidth * gifHeight / gifWidth;
            } else {
                width = gifWidth;
                height = gifHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The orthographic projection maps x 0..width and y 0..height to clip space, so sticker
        // offsets and sizes are in output pixels with the origin at the bottom left.
        super.onSizeChanged(width, height);
        // 正交投影
        Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height,
                -1.0f, 1.0f);
    }

    @Override
    public void onEnable() {

    }

    @Override
    public void onDrawPrepared() {
        super.onDrawPrepared();
        if (gifDrawable != null) {
            // One GIF frame per draw regardless of the GIF's own timing: with 12 frames the index
            // runs 0..11 and then wraps to 0. The frame is uploaded into whichever texture is
            // bound to GL_TEXTURE_2D at this point.
            gifDrawable.seekToFrame(gifFrameIndex);
            gifDrawable.glTexImage2D(GLES20.GL_TEXTURE_2D, 0);
            gifFrameIndex = (gifFrameIndex + 1) % gifDrawable.getNumberOfFrames();
        }
    }

    @Override
    public int getTextureId() {
        // The GIF texture takes precedence when it exists; after onDestroy both ids are -1.
        if (gifTexture <= 0) {
            return staticTexture;
        }
        return gifTexture;
    }

    private void createGifTexture() {
        if (gifTexture > 0) {
            return;
        }
        if (gifDrawable == null) {
            return;
        }
        // 按GIF的宽高分配纹理
        gifTexture = GlUtils.createTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, gifDrawable.getWidth(), gifDrawable.getHeight(),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    private void updateMatrix() {
        // Built right to left on the unit quad: scale to half size, rotate about the centre, then
        // move so the lower-left corner sits at the offset; with offset (10,20) and size 200x150
        // the quad spans x 10..210 and y 20..170.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, sticker.getOffsetX(), sticker.getOffsetY(), 0);
        // 以中心作为旋转点
        Matrix.translateM(modelMatrix, 0, width / 2.0f, height / 2.0f, 0);

        // rotateM takes degrees; the angle comes from sticker.getRotation().
        Matrix.rotateM(modelMatrix, 0, sticker.getRotation(), 0, 0, 1.0f);
        Matrix.scaleM(modelMatrix, 0, width / 2.0f, height / 2.0f, 1);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        setTransformMatrix(mvpMatrix);
    }

    public void moveBy(float dx, float dy) {
        sticker.setOffsetY(sticker.getOffsetY() + dy);
        sticker.setOffsetX(sticker.getOffsetX() + dx);
    }

    /**
     * 是否在贴纸上
     */
    public boolean containsPoint(float x, float y) {
        // Tests the unrotated rectangle at the offset, so a rotated sticker is hit-tested by its
        // upright bounds.
        RectF rectF = new RectF(sticker.getOffsetX(), sticker.getOffsetY(),
                sticker.getOffsetX() + width,
                sticker.getOffsetY() + height);
        return rectF.contains(x, y);
    }

    class StickerFrame {
        private Uri uri;
        private Bitmap bitmap;
        private int textureId;

        public synchronized Bitmap getBitmap() {
            return bitmap;
        }

        public synchronized void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        public Uri getUri() {
            return uri;
        }

        public synchronized void recycleBitmap() {
            if (uri != null && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        public int getTextureId() {
            return textureId;
        }

        public boolean needsLoading() {
            // True only when there is no texture, no usable bitmap, and a Uri to read from.
            return textureId <= 0 && (getBitmap() == null || getBitmap().isRecycled()) && uri != null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlUtils.deleteTexture(gifTexture);
        for (StickerFrame frame : frames) {
            GlUtils.deleteTexture(frame.getTextureId());
            frame.setTextureId(-1);
        }
        gifTexture = -1;
        staticTexture = -1;
        frameIndex = 0;
        try {
            if (gifDrawable != null) {
                gifDrawable.recycle();
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        gifDrawable = null;
        // A zero frameTimestamp makes the next advanceFrame switch at once, searching from frame
        // 0.
        frameTimestamp = 0;
        currentTime = 0;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        for (StickerFrame frame : frames) {
            frame.recycleBitmap();
        }
        frames.clear();
    }

    public boolean isMix() {
        return sticker.isMix();
    }

    class GifSource {
        Uri uri;

        public Uri getUri() {
            return uri;
        }
    }
}
