/*
 * Represents a video frame as a pooled wrapper around a GL texture. obtain reuses a frame from a
 * shared concurrent queue or creates a new one, clears its recycled flag, and attaches a fresh
 * texture from GLTexture.obtain. onRecycle recycles the texture, zeroes textureSync, and returns
 * the frame to the queue. getTexture and getBitmap go through checkRecycle first, so they belong
 * between obtain and recycle. The size getters return 0 when no texture is attached.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 代表了视频数据，使用OpenGL纹理来表示单帧图像
 */
public class VideoFrame extends Frame {

    private static final Queue<VideoFrame> VIDEO_FRAME_QUEUE = new ConcurrentLinkedQueue<>();

    public long textureSync;

    private GLTexture texture;

    /**
     * Counts created frames and is never decremented; it is only used for the debug log past 50.
     */
    private static AtomicInteger FRAME_COUNT = new AtomicInteger();

    private VideoFrame() {

    }

    /**
     * 获取纹理
     *
     * @return 当前帧的纹理，可能为null
     */
    public synchronized GLTexture getTexture() {
        checkRecycle();
        return texture;
    }

    /**
     * Goes through getTexture so the same recycle check applies, and returns null when the frame
     * has no texture.
     */
    public Bitmap getBitmap() {
        GLTexture texture = getTexture();
        if (texture == null) return null;
        return texture.getBitmap();
    }

    @Override
    protected void onRecycle(){
        super.onRecycle();
        if(texture!=null) {
            texture.recycle();
        }
        texture = null;
        textureSync = 0;
        // The frame is queued after its texture and sync value are cleared, so a reused frame
        // starts empty until obtain attaches a new texture.
        VIDEO_FRAME_QUEUE.offer(this);
    }

    public static VideoFrame obtain() {
        VideoFrame frame = VIDEO_FRAME_QUEUE.poll();
        if(frame == null) {
            frame = new VideoFrame();
            FRAME_COUNT.incrementAndGet();
            if(FRAME_COUNT.get() > 50) {
                LogUtils.debug("VIDEO_FRAME_CACHE_COUNT:" + FRAME_COUNT.get());
            }
        }
        frame.setRecycle(false);
        frame.texture = GLTexture.obtain();
        return frame;
    }

    public int getTextureWidth() {
        if(texture != null) {
            return texture.getTextureWidth();
        }
        return 0;
    }

    public int getTextureHeight() {
        if(texture != null) {
            return texture.getTextureHeight();
        }
        return 0;
    }

    public float getTextureRatio() {
        if(texture!=null) {
            return texture.getTextureRatio();
        }
        return 0;
    }
}
