/*
 * Pooled frame that owns one 2D GL texture. obtain reuses a queued instance, or makes one, and
 * gives it a fresh texture. recycle releases that texture, clears the fence handle and queues the
 * instance again.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 纹理帧
 */
public class TextureFrame extends RecyclableFrame {
    private static final Queue<TextureFrame> POOL = new ConcurrentLinkedQueue<>();

    private GlTexture renderTarget;
    /**
     * The GL fence sync handle, separate from the inherited timestamps. onRecycle clears it.
     */
    public long fenceSync;

    private TextureFrame() {
    }

    public synchronized GlTexture getRenderTarget() {
        // Throws once recycled, because onRecycle has already released the texture.
        checkNotRecycled();
        return renderTarget;
    }

    @Override
    protected void onRecycle() {
        super.onRecycle();
        if (renderTarget != null) {
            renderTarget.release();
        }
        renderTarget = null;
        fenceSync = 0;
        POOL.offer(this);
    }

    /**
     * Counts only new instances. Each creation past 50 logs the running total.
     */
    private static AtomicInteger createdCount = new AtomicInteger();

    public static TextureFrame obtain() {
        TextureFrame output = POOL.poll();
        if (output == null) {
            output = new TextureFrame();
            createdCount.incrementAndGet();
            if (createdCount.get() > 50) {
                LogUtils.debug("VIDEO_FRAME_CACHE_COUNT:" + createdCount.get());
            }
        }
        // Clears the recycled flag before reuse, since a pooled instance still carries true from
        // its last recycle.
        output.setRecycled(false);
        output.renderTarget = GlTexture.obtainTexture2D();
        return output;
    }

    public int getWidth() {
        // Reading the field once into a local means the null check and the call see the same
        // texture. After recycle, these getters return 0 instead of throwing.
        GlTexture target = renderTarget;
        return target != null ? target.getWidth() : 0;
    }

    public int getHeight() {
        GlTexture target = renderTarget;
        return target != null ? target.getHeight() : 0;
    }

    public float getAspectRatio() {
        GlTexture target = renderTarget;
        return target != null ? target.getAspectRatio() : 0;
    }
}
