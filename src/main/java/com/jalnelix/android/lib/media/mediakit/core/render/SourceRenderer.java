package com.jalnelix.android.lib.media.mediakit.core.render;

import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameRenderer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 资源渲染类
 */
class SourceRenderer {
    /**
     * The texture branch below always hands back the single frame created here, so each
     * texture-backed result is overwritten by the next call; release recycles it.
     */
    private final Timeline            context;
    private       VideoChainRenderer factory;
    //按资源路径缓存VideoSource
    private       Map<String, VideoSource > cache = new HashMap<>();
    private TextureFrame frame;

    /**
     * @description: SourceRenderer 构造方法
     * @param context Timeline 时间线
     * @param factory videoChain 渲染器
     */
    public SourceRenderer(Timeline context, VideoChainRenderer factory) {
        this.context = context;
        this.factory = factory;
        this.frame = TextureFrame.obtain();
    }

    //item 指的是MediaItem项 ，timeMs ：时间基准
    public final TextureFrame getFrame(int timeMs, MediaItem item) {
        // A null item yields null without touching the cache or the renderer factory.
        if (item == null) {
            return null;
        }
        return resolveFrame(timeMs, item);
    }

    /**
     * @description: 解析帧
     * @param timeMs 相对位置时间
     * @param item MediaItem项
     * @return TextureFrame
     */
    TextureFrame resolveFrame(int timeMs, MediaItem item) {
        //优先判断是否使用Texture
        if (item.getTextureId() != null) {
            GlTexture target = this.frame.getRenderTarget();
            target.setSize(context.getWidth(), context.getHeight());
            target.setTextureId(item.getTextureId());
            this.frame.setTimeMs(timeMs);
            return frame;
        } else if (!TextUtils.isEmpty(item.getSourcePath())) {
            // One VideoSource is kept per path and reused on later calls; entries stay until
            // release clears the map.
            VideoSource source = cache.get(item.getSourcePath());
            if (source == null) {
                source = new VideoSource(item.getSourcePath());
                cache.put(item.getSourcePath(), source);
            }
            //这里是用file路径去找文件。
            FrameRenderer textureRenderer = factory.getRenderer(source);
            if (textureRenderer != null && textureRenderer.isAvailable()) {
                //设置输出尺寸，并按时长循环取时间点
                textureRenderer.setTargetWidth(context.getWidth());
                textureRenderer.setTargetHeight(context.getHeight());
                int maxTimeMs = source.getDuration();
                // Wraps the time into the source length, e.g. timeMs 25 with duration 10 seeks to
                // 5; a zero or negative duration seeks to 0 so the modulo never divides by zero.
                textureRenderer.seek(maxTimeMs <= 0 ? 0 : timeMs % maxTimeMs);
                return (TextureFrame) textureRenderer.nextFrame();
            }
        }
        // Reached when the item has neither a texture id nor a path, or when its renderer is
        // missing or not ready yet.
        return null;
    }

    public void release() {
        cache.clear();
        frame.recycle();
    }
}
