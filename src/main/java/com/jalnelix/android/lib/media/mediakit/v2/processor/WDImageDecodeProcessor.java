/*
 * Presents a single still image as an endless video track backed by one GL texture. prepare()
 * reads a bitmap from a file path or takes one directly, shrinks it to fit the max texture size,
 * and uploads it as a texture on the shared EGL context. It also records an AVC MediaFormat at the
 * source's full pixel size. After that, nextFrame() returns the same texture every time, with a
 * presentation time stepping by 1/30 s, and seekTo() moves that step counter. release() deletes
 * the texture and any private surface created for the upload.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.BitmapUtils;
import com.jalnelix.android.lib.media.mediakit.util.GlUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglBufferSurface;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.ImageSource;

import java.util.Objects;

public class WDImageDecodeProcessor implements VideoDecodeProcessor {

    /**
     * Integer division gives 33333 microseconds per frame.
     */
    private static long FRAME_INTERVAL_TIME_US = 1000000 / 30;

    private EglContext eglContext;

    private EglBufferSurface bufferSurface;

    private boolean prepared = false;

    private boolean isFindTrack = false;

    /**
     * videoWidth and videoHeight are the source image's full size. textureWidth and textureHeight
     * are the uploaded bitmap's size after any downscaling.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private int textureHeight = 0;
    private int textureWidth = 0;

    private MediaFormat mediaFormat;

    private int maxTextureWidth = -1;
    private int maxTextureHeight = -1;

    private DataSource dataSource;

    private int textureId;

    /**
     * Stays -1 until the first nextFrame() or seekTo(). nextFrame() treats any negative value as
     * 0.
     */
    private long frameIndex = -1;

    @Override
    public void setEglContext(EglContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    @Override
    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void prepare() {
        if (prepared) return;

        int width = 0;
        int height = 0;
        Bitmap bitmap = null;
        Point point = new Point();
        boolean bitmapRecycle = false;
        if (dataSource instanceof FileSource) {
            String path = ((FileSource) dataSource).getDataSource();
            // An empty path or an unreadable image size returns early, leaving prepared false, so
            // nextFrame() reports no frame.
            if (TextUtils.isEmpty(path)) return;
            point = BitmapUtils.getBitmapSize(path);
            if (point.x <= 0 || point.y <= 0) return;
            // The file is decoded at a reduced sample size chosen from the image and the max
            // texture size. That bitmap is owned here and recycled after upload.
            int sampleSize = BitmapUtils.getMaxSampleSize(point.x, point.y, maxTextureWidth, maxTextureHeight);
            bitmap = BitmapUtils.getSampleBitmap(path, sampleSize);
            bitmapRecycle = true;
        } else if (dataSource instanceof ImageSource) {
            // bitmapRecycle stays false for the caller's bitmap, so it is only recycled here if it
            // was replaced by a resized copy.
            bitmap = ((ImageSource) dataSource).getDataSource();
            if (bitmap == null || bitmap.isRecycled()) {
                isFindTrack = false;
                return;
            }
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            point.x = width;
            point.y = height;
            // scale down so the texture fits within the max texture size
            if (maxTextureHeight > 0 && maxTextureWidth > 0) {
                // For example, a 4000x3000 image against a 2048x2048 limit gives scale =
                // max(1.953, 1.465) = 1.953, which yields 2048x1536. Images already inside the
                // limit (scale <= 1) are never enlarged.
                float sizeScale = Math.max(width * 1.0f / maxTextureWidth, height * 1.0f / maxTextureHeight);
                if (sizeScale > 1.0f) {
                    width = (int) (width / sizeScale);
                    height = (int) (height / sizeScale);
                    bitmap = BitmapUtils.sizeBitmap(bitmap, width, height);
                    bitmapRecycle = true;
                }
            }
        }
        if (bitmap == null || bitmap.isRecycled()) {
            isFindTrack = false;
            return;
        }
        // The video size comes from the original image, while the texture size comes from the
        // bitmap actually uploaded.
        videoWidth = point.x;
        videoHeight = point.y;
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();

        // A private EGL surface is created and made current only when the shared context is not
        // already current on this thread, so the upload below has a context. release() later
        // deletes the texture through that same surface.
        if (!Objects.equals(EGL14.eglGetCurrentContext(),
                eglContext.getEGLContext())) {
            bufferSurface = new EglBufferSurface();
            bufferSurface.setEglContext(eglContext);
            bufferSurface.prepare();
            bufferSurface.makeCurrent();
        }

        textureId = GlUtils.loadTexture(bitmap);

        if (bitmapRecycle) BitmapUtils.recycleBitmap(bitmap);

        // The format carries the original image size, not the texture size.
        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);

        prepared = true;
        isFindTrack = true;
    }

    @Override
    public void setRotation(int degree) {

    }

    @Override
    public void nextFrame(VideoFrame frame) {
        // When unprepared, the frame is marked empty with time -1, texture -1 and size 0x0.
        if (!prepared) {
            frame.setPresentationTime(-1);
            frame.setTextureId(-1);
            frame.setTextureSize(0, 0);
            return;
        }
        if (frameIndex < 0) frameIndex = 0;
        frame.setTextureId(textureId);
        // For example, the fourth call (index 3) yields 3 * 33333 = 99999 microseconds.
        frame.setPresentationTime(frameIndex * FRAME_INTERVAL_TIME_US);
        frame.setTextureSize(textureWidth, textureHeight);
        frameIndex++;
    }

    @Override
    public void seekTo(long position) {
        position = Math.max(position, 0);
        // For example, seeking to 100000 gives index 3, so the next frame is stamped 99999.
        // Negative positions clamp to 0.
        frameIndex = position / FRAME_INTERVAL_TIME_US;
    }

    @Override
    public MediaMetaData getMediaMetaData() {
        return null;
    }

    @Override
    public void release() {
        frameIndex = -1;
        prepared = false;
        videoWidth = 0;
        videoHeight = 0;
        textureWidth = 0;
        textureHeight = 0;
        isFindTrack = false;
        mediaFormat = null;
        // A textureId of 0 means nothing was uploaded. When a private surface exists, it is made
        // current first so the delete targets the context the texture lives in.
        if (textureId != 0) {
            if (bufferSurface != null) bufferSurface.makeCurrent();
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (bufferSurface != null) {
            bufferSurface.release();
            bufferSurface = null;
        }
    }

    @Override
    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    @Override
    public long getDuration() {
        // A still image never ends, so the duration is unbounded.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isValidTrack() {
        return isFindTrack;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getTextureHeight() {
        return textureHeight;
    }

    @Override
    public int getTextureWidth() {
        return textureWidth;
    }

}
