/*
 * Renders each video output frame by walking the timeline tree into GL textures. Each clip or
 * sequence is fetched through a cached RenderStep, then optionally rotated and cut to an aspect
 * ratio, filtered, and drawn at canvas size with its keyframed transform. It is then blended over
 * an optional blurred background and given its overlay effects. Tracks combine their children in
 * order, joining neighbours through transition blends. Every intermediate texture comes from
 * obtainFrame and is tracked in tempFrames for recycling, and filters created in onStart are used
 * here until onStop frees them.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.BitmapFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameConfig;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameRenderer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.GifFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.VideoFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.opengl.EglManager;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GlTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureDrawer;
import com.jalnelix.android.lib.media.mediakit.core.opengl.RotationMatrix;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.core.source.ImageSource;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 视频图层渲染器
 */
public class VideoChainRenderer extends Clip<TextureFrame> {

    private final EglManager glContext;
    /**
     * Copied from the FrameConfig at construction and returned by getFrameInterval.
     */
    private int frameIntervalMs;

    /**
     * 提供每个图层的转场、变换、特效及其时间等状态
     */
    private final TimelineRenderer layerPlan;

    /**
     * 渲染帧数据时使用的配置
     */
    private final FrameConfig renderConfig;

    /**
     * 视频片段渲染器缓存
     * key 是视频图层对象, value 是对应的视频帧获取器
     */
    private final Map<MediaItem, RenderStep> nodeCache = new HashMap<>();

    /**
     * 按图层变换参数绘制到画布尺寸
     */
    private MirrorRenderer mirrorRenderer;

    /**
     * 混合效果(转场)
     */
    private BlendFilter blendFilter;

    private ParamRenderer transformFilter;
    private SourceRenderer transitionRenderer;

    private ShapeRenderer shapeRenderer;
    private ColorFilter colorFilter;

    /**
     * 分两遍进行的模糊
     */
    private BlurFilter blurFilter;
    private TextureParamFilter paramFilter;
    private CenterOffsetFilter centerFilter;

    /**
     * 基于 GPU 实现的矩阵变换, 支持缩放裁剪和旋转
     */
    private TextureDrawer matrixHelper;

    /**
     * 渲染的临时帧缓存
     * 记录所有渲染过程中创建的中间纹理, 每一帧渲染完成后都会释放
     */
    private final List<TextureFrame> tempFrames = new ArrayList<>();

    /**
     * 图片数据源对应的获取器缓存
     * key 是数据源对象, value 是对应的图片帧获取器
     */
    private final Map<MediaSource, FrameRenderer> sourceRenderers = new HashMap<>();

    /**
     * 上一帧的媒体源缓存
     */
    private final List<MediaSource> previousSources = new ArrayList<>();

    /**
     * 当前帧的媒体源缓存
     */
    private final List<MediaSource> currentSources = new ArrayList<>();

    /**
     * Reusable one-element arrays that carry the next child index out of renderTrackItem.
     * renderTrack takes one per pass and returns it afterwards, so nested tracks reached through
     * recursion each use their own array.
     */
    private final LinkedList<int[]> indexPool = new LinkedList<>();

    /**
     * 转场滤镜样式
     */
    private BlendParams bitmapStyle = new BlendParams();

    /**
     * 模糊参数
     */
    private Frame blurParams = new Frame();

    /**
     * 构造函数
     *
     * @param timeline 时间轴数据
     * @param sharedGlContext 共享的 GLES 环境
     * @param frameConfig 渲染配置
     */
    public VideoChainRenderer(Timeline timeline, EglManager sharedGlContext,
            FrameConfig frameConfig) {
        super(timeline);
        // Builds its own EglManager from the given context; the short constructor passes null.
        this.glContext = new EglManager(sharedGlContext, false);
        this.frameIntervalMs = frameConfig.getIntervalMs();
        this.layerPlan = new TimelineRenderer(timeline);
        this.renderConfig = frameConfig;
    }

    /**
     * 构造函数 (省略 sharedGlContext)
     *
     * @param timeline 时间轴数据
     * @param frameConfig 渲染配置
     */
    public VideoChainRenderer(Timeline timeline, FrameConfig frameConfig) {
        this(timeline, null, frameConfig);
    }

    @Override
    protected void renderFrame(int frame, TextureFrame target) {
        // Sources are gathered first so that flushSources, which runs at the end, can compare this
        // frame's sources with the previous frame's. The plan is then moved to this frame so that
        // each item's state matches this position.
        collectSources(timeline);
        layerPlan.seekTo(frame);
        // 渲染时间轴上的视频图层
        TextureFrame src = getItemFrame(frame, timeline);
        if (src == null) {
            // 未找到需要渲染的图层, 清空目标纹理
            target.getRenderTarget().clear(0);
        } else {
            // 将视频图层渲染到指定的目标纹理
            target.getRenderTarget().copyFrom(src.getRenderTarget());
        }
        // 释放渲染过程中创建的纹理
        if (tempFrames.size() > 1) {
            LogUtils.warn("video render midFrame size is " + tempFrames.size());
        }
        // Only the result frame should still be tracked here, so a count above one means an
        // intermediate frame was left unreleased. All tracked frames, the result included, are
        // recycled once its content has been copied into the target.
        for (TextureFrame tempFrame : tempFrames) {
            tempFrame.recycle();
        }
        tempFrames.clear();
        flushSources();
    }

    /**
     * Releases the frame renderer of each source that was used in the previous frame but not in
     * this one, then makes this frame's list the previous one. A source used in consecutive frames
     * keeps its renderer.
     */
    private void flushSources() {
        for (MediaSource src : previousSources) {
            if (currentSources.contains(src)) {
                continue;
            }
            FrameRenderer renderer = sourceRenderers.remove(src);
            if (renderer != null) {
                renderer.release();
            }
        }
        previousSources.clear();
        previousSources.addAll(currentSources);
    }

    /**
     * Recursively lists, without duplicates, the sources of every TimelineClip under the item. The
     * list is emptied only when the walk starts at a Timeline, so recursive calls append to it.
     */
    private void collectSources(MediaItem item) {
        if (item instanceof Timeline) {
            currentSources.clear();
        }
        if (item instanceof Track) {
            Track track = (Track)item;
            int count = track.getItemCount();
            for (int i = 0; i < count; ++i) {
                collectSources(track.getItem(i));
            }
        } else if (item instanceof TimelineClip) {
            TimelineClip clip = (TimelineClip)item;
            MediaSource src = clip.getSource();
            if (src != null && !currentSources.contains(src)) {
                currentSources.add(src);
            }
        }
    }

    @Override
    protected void onStart() {
        // The context is initialised before any filter or drawer is created. onStop releases them
        // all first and releases the context last.
        glContext.init();
        mirrorRenderer = new MirrorRenderer();
        blendFilter = new BlendFilter();
        transformFilter = new ParamRenderer<>();
        shapeRenderer = new ShapeRenderer();
        colorFilter = new ColorFilter();
        blurFilter = new BlurFilter();
        paramFilter = new TextureParamFilter();
        centerFilter = new CenterOffsetFilter();
        matrixHelper = new TextureDrawer();
        transitionRenderer = new SourceRenderer(timeline, this);
    }

    /**
     * Returns the fully processed texture of one item at a position relative to the item's start.
     * It returns null when the position is out of range or when neither the item nor a background
     * yields a frame. The returned frame stays in tempFrames and is owned by the caller.
     */
    private TextureFrame getItemFrame(int frame, MediaItem item) {
        TextureFrame clipFrame = null;
        if (frame < 0 || frame > item.getPosition()) {
            // 不在图层时间范围内
            return null;
        }
        // 动画帧
        TransformKeyframe currentAnimation = getTransform(item);
        // 当前相对时间
        int curFrame = getTime(item, currentAnimation);
        // 最大持续时间
        int maxFrame = getDuration(item, currentAnimation);
        // A track's frame is the blend of its children. Any other item is fetched through its
        // cached RenderStep, which is null for types that getNode does not build.
        if (item instanceof Track) {
            // 嵌套轨道
            clipFrame = renderTrack(frame, (Track)item);
        } else {
            RenderStep renderer = getNode(item);
            if (renderer != null) {
                // 获取渲染帧对象
                clipFrame = (TextureFrame) renderer.getFrame(frame);
            }
        }
        if (clipFrame != null) {
            // 处理旋转
            int rotation = item.getRepeatCount();
            // getRepeatCount is used as the rotation passed to RotationMatrix. When rotation % 180
            // is nonzero, for example 90 or 270, the output swaps width and height so the turned
            // image keeps its proportions.
            if (rotation != 0) {
                TextureFrame dstFrame = obtainFrame();
                int angle = rotation % 180;
                int width = angle == 0 ? clipFrame.getWidth() : clipFrame.getHeight();
                int height = angle == 0 ? clipFrame.getHeight() : clipFrame.getWidth();
                matrixHelper.setWidth(width);
                matrixHelper.setHeight(height);
                matrixHelper.setScaleType(ScaleType.FIT_XY);
                matrixHelper.setInputTexture(clipFrame.getRenderTarget());
                RotationMatrix.copyRotation(rotation, matrixHelper.getTextureMatrix());
                dstFrame.getRenderTarget().drawFrom(matrixHelper);
                releaseTempFrame(clipFrame);
                clipFrame = dstFrame;
            }
            // A positive getStartTime is used as a target aspect ratio, and the frame is cut to
            // the largest size of that ratio inside it. For example, 1920x1080 with ratio 1.0
            // gives 1080x1080, and ratio 2.0 gives 1920x960.
            if (item.getStartTime() > 0) {
                float targetAspectRatio = item.getStartTime() > 0 ?
                        item.getStartTime() : clipFrame.getAspectRatio();
                float currentAspectRatio = clipFrame.getWidth() / (float) clipFrame.getHeight();
                int scaledWidth = 0;
                int scaledHeight = 0;
                if (targetAspectRatio >= currentAspectRatio) {
                    scaledWidth = clipFrame.getWidth();
                    scaledHeight = (int) (scaledWidth / targetAspectRatio);
                } else {
                    scaledHeight = clipFrame.getHeight();
                    scaledWidth = (int) (scaledHeight * targetAspectRatio);
                }
                ScaleType scaleType = ScaleType.CENTER_CROP;
                // getLayer picks how the content fills that size: 2 fits inside, 1 stretches, and
                // any other value crops to fill.
                int contentType = item.getLayer();
                if (contentType == 2) {
                    scaleType = ScaleType.FIT_CENTER;
                } else if (contentType == 1) {
                    scaleType = ScaleType.FIT_XY;
                }
                // 裁剪/缩放
                TextureFrame dstFrame = obtainFrame();
                matrixHelper.setHeight(scaledHeight);
                matrixHelper.setWidth(scaledWidth);
                matrixHelper.setScaleType(scaleType);
                matrixHelper.setInputTexture(clipFrame.getRenderTarget());
                RotationMatrix.copyRotation(0, matrixHelper.getTextureMatrix());
                dstFrame.getRenderTarget().drawFrom(matrixHelper);
                // 释放上一步中间纹理
                releaseTempFrame(clipFrame);
                clipFrame = dstFrame;
            }
            // 应用滤镜
            clipFrame = applyEffects(item, clipFrame);
        }

        // 背景帧处理(可选模糊)
        TextureFrame transFrame = applyTransitionBlur(frame, clipFrame, item);

        // Draws the layer at canvas size (getWidth x getHeight), applying its animated transform
        // at curFrame of maxFrame.
        if (clipFrame != null) {
            // 几何处理(裁剪/缩放)等
            TextureFrame dstFrame = obtainFrame();
            GlTexture dstTarget = dstFrame.getRenderTarget();
            mirrorRenderer.setSource(clipFrame);
            mirrorRenderer.setWidth(timeline.getWidth());
            mirrorRenderer.setHeight(timeline.getHeight());
            mirrorRenderer.setParams(currentAnimation);
            mirrorRenderer.setTime(curFrame);
            mirrorRenderer.setDuration(maxFrame);
            dstTarget.drawFrom(mirrorRenderer);
            releaseTempFrame(clipFrame);
            clipFrame = dstFrame;
        }
        // 应用混合
        clipFrame = blendFrames(frame, item, clipFrame, transFrame);

        // 应用叠加效果
        return applyOverlays(item, clipFrame);
    }

    /**
     * Recycles a frame only if this renderer still tracks it, so frames it did not obtain, or has
     * already released, are left alone.
     */
    private void releaseTempFrame(TextureFrame frame) {
        if (tempFrames.contains(frame)) {
            tempFrames.remove(frame);
            frame.recycle();
        }
    }

    /**
     * 将图层帧混合到背景帧之上
     */
    private TextureFrame blendFrames(int frame, MediaItem item,
            TextureFrame clipFrame, TextureFrame transFrame) {
        // If only one of the two frames is present, that frame is returned unchanged. Otherwise
        // the clip is drawn over the background with the shared bitmapStyle, timed by the absolute
        // position against the item's getPosition.
        if (clipFrame == null) {
            return transFrame;
        }
        if (transFrame == null) {
            return clipFrame;
        }
        TextureFrame dstFrame = obtainFrame();
        blendFilter.setSource(transFrame);
        blendFilter.setOverlay(clipFrame);
        blendFilter.setWidth(timeline.getWidth());
        blendFilter.setHeight(timeline.getHeight());
        blendFilter.setParams(bitmapStyle);
        blendFilter.setTime(frame);
        blendFilter.setDuration(item.getPosition());
        dstFrame.getRenderTarget().drawFrom(blendFilter);
        releaseTempFrame(clipFrame);
        releaseTempFrame(transFrame);
        return dstFrame;
    }

    /**
     * Walks the children in groups. renderTrackItem returns one child's frame, chained with the
     * following children while each has an enabled transition style, and leaves the last visited
     * index in params[0]. Each group is then blended onto the result so far with that child's
     * style. For example, with three children where only child 0 has an enabled style, the first
     * pass blends child 0 with child 1 and ends at index 1. The second pass adds child 2, and the
     * third finds no child at index 3 and ends the loop.
     */
    private TextureFrame renderTrack(int frame, Track track) {
        int itemCount = track.getItemCount();
        if (itemCount == 0) {
            return null;
        }
        TextureFrame clipFrame = null;
        int i = -1;
        while (i < itemCount) {
            int[] params = indexPool.pollFirst();
            if (params == null) {
                params = new int[1];
            }
            params[0] = 0;
            TextureFrame frameItem = renderTrackItem(i, itemCount, frame, track, params);
            if (frameItem != null) {
                // params[0] equals itemCount when a chain ran past the last child, so it is capped
                // to a valid index.
                MediaItem item = track.getItem(Math.min(params[0], itemCount - 1));
                clipFrame = blendTransition(clipFrame, frameItem, item, false);
            }
            i = params[0];
            indexPool.offer(params);
        }
        return clipFrame;
    }

    private TextureFrame renderTrackItem(int position, int itemCount, int frame,
            Track track, int[] outIndex) {
        // Moves to the child after position. Past the end it returns null with outIndex set to
        // itemCount, which stops renderTrack.
        int i = position + 1;
        outIndex[0] = i;
        if (i >= itemCount) {
            return null;
        }
        MediaItem item = track.getItem(i);
        BlendParams style = getStyle(item);
        TextureFrame mainFrame = getItemFrame(frame - item.getIndex(), item);
        // An enabled style makes this child blend with the next child's frame, obtained
        // recursively, and the blend is marked as reversed.
        if (style != null && style.isEnabled()) {
            TextureFrame siblingFrame = renderTrackItem(i, itemCount, frame, track, outIndex);
            return blendTransition(mainFrame, siblingFrame, item, true);
        } else {
            return mainFrame;
        }
    }

    private TextureFrame blendTransition(TextureFrame mainFrame,
            TextureFrame siblingFrame,
            MediaItem item,
            boolean isReversed) {
        if (mainFrame == null) {
            return siblingFrame;
        } else if (siblingFrame == null) {
            return mainFrame;
        }
        // setReversed changes the style object held in the plan's state for this item, so the flag
        // is set again on every call before timing and drawing read it.
        BlendParams style = getStyle(item);
        if (style != null) {
            style.setReversed(isReversed);
        }
        // 当前相对时间
        int curFrame = getTime(item, style);
        // 最大持续时间
        int maxFrame = getDuration(item, style);

        // Drawn at canvas size with main as the source and sibling as the overlay, after which
        // both inputs are recycled.
        TextureFrame dstFrame = obtainFrame();
        blendFilter.setSource(mainFrame);
        blendFilter.setOverlay(siblingFrame);
        blendFilter.setWidth(timeline.getWidth());
        blendFilter.setHeight(timeline.getHeight());
        blendFilter.setParams(style);
        blendFilter.setTime(curFrame);
        blendFilter.setDuration(maxFrame);
        dstFrame.getRenderTarget().drawFrom(blendFilter);
        releaseTempFrame(mainFrame);
        releaseTempFrame(siblingFrame);
        mainFrame = dstFrame;
        return mainFrame;
    }

    private TextureFrame applyEffects(MediaItem item,
            TextureFrame clipFrame) {
        // Each effect draws the current frame into a new frame of the same size and replaces it.
        // Effects therefore apply in list order, and an empty list returns the frame unchanged.
        List<Style> styles = getEffects(item);
        for (Style style : styles) {
            // 当前相对时间
            int curFrame = getTime(item, style);
            // 最大持续时间
            int maxFrame = getDuration(item, style);
            // 待处理的渲染器
            ParamRenderer filter = transformFilter;
            // The first matching type picks the renderer, checked as ShapeParams, then
            // LayerParams, then KeyframeStyle; anything else uses the generic transformFilter.
            if (style instanceof ShapeParams) {
                filter = shapeRenderer;
            } else if (style instanceof LayerParams) {
                filter = colorFilter;
            } else if (style instanceof KeyframeStyle) {
                filter = paramFilter;
            }
            TextureFrame dstFrame = obtainFrame();
            filter.setSource(clipFrame);
            filter.setWidth(clipFrame.getWidth());
            filter.setHeight(clipFrame.getHeight());
            filter.setTime(curFrame);
            filter.setDuration(maxFrame);
            filter.setParams(style);
            dstFrame.getRenderTarget().drawFrom(filter);
            releaseTempFrame(clipFrame);
            clipFrame = dstFrame;
        }
        return clipFrame;
    }

    /**
     * For CenterEffect, the transform's parentOffsetX and parentOffsetY are passed as the center
     * offset.
     */
    private TextureFrame applyOverlays(MediaItem item,
            TextureFrame clipFrame) {
        if (clipFrame == null) {
            return null;
        }
        // Overlays run after the background blend, so they also apply to a background-only frame.
        // Each draws into a new frame at the current size, in list order.
        List<Effect> overlays = getOverlays(item);
        for (Effect overlay : overlays) {
            // 当前相对时间
            int curFrame = getTime(item, overlay);
            // 最大持续时间
            int maxFrame = getDuration(item, overlay);
            // 待处理的渲染器
            ParamRenderer filter = transformFilter;
            if (overlay instanceof CenterEffect) {
                TransformKeyframe animation = getTransform(item);
                centerFilter.setCenterX(animation.getParentOffsetX());
                centerFilter.setCenterY(animation.getParentOffsetY());
                filter = centerFilter;
            }
            TextureFrame dstFrame = obtainFrame();
            filter.setSource(clipFrame);
            filter.setWidth(clipFrame.getWidth());
            filter.setHeight(clipFrame.getHeight());
            filter.setTime(curFrame);
            filter.setDuration(maxFrame);
            filter.setParams(overlay);
            dstFrame.getRenderTarget().drawFrom(filter);
            releaseTempFrame(clipFrame);
            clipFrame = dstFrame;
        }
        return clipFrame;
    }

    private TextureFrame applyTransitionBlur(int frame,
            TextureFrame clipFrame,
            MediaItem item) {

        // A looping item uses its own clip frame as the background. Otherwise the transition
        // renderer supplies one, which may be null.
        TextureFrame transFrame = clipFrame;
        if (!item.isLoop()) {
            transFrame = transitionRenderer.getFrame(frame, item);
        }

        if (transFrame != null) {
            // 几何处理(裁剪/缩放)等

            TextureFrame dstFrame = obtainFrame();
            matrixHelper.setWidth(timeline.getWidth());
            matrixHelper.setHeight(timeline.getHeight());
            matrixHelper.setScaleType(ScaleType.CENTER_CROP);
            matrixHelper.setInputTexture(transFrame.getRenderTarget());
            RotationMatrix.copyRotation(0, matrixHelper.getTextureMatrix());
            dstFrame.getRenderTarget().drawFrom(matrixHelper);
            // The clip frame is still needed for the transform step in getItemFrame. It is
            // therefore released here only when it is not the background source.
            if (clipFrame != transFrame) {
                releaseTempFrame(transFrame);
            }
            transFrame = dstFrame;
        }

        if (transFrame == null) {
            return null;
        }
        // An item that is not visible, or has a non-positive getDuration, returns the canvas-sized
        // background without blur.
        if (!item.isVisible() || item.getDuration() <= 0) {
            return transFrame;
        }

        // 先缩小, 再分两遍模糊
        TextureFrame dstFrame = obtainFrame();
        int width = transFrame.getWidth();
        int height = transFrame.getHeight();
        // getDuration sets both the downscale factor and the radius. For example, 25 gives a
        // factor of 2.5 + 1 = 3.5, within the 2 to 5 clamp, so a 1080x1920 canvas shrinks to
        // 308x548, and the radius is 25 / 10 = 2.
        float degree = item.getDuration() / 10f;
        degree = MathUtils.clamp(degree + 1, 2f, 5f);
        matrixHelper.setWidth((int) (width / degree));
        matrixHelper.setHeight((int) (height / degree));
        matrixHelper.setScaleType(ScaleType.FIT_XY);
        matrixHelper.setInputTexture(transFrame.getRenderTarget());
        RotationMatrix.copyRotation(0, matrixHelper.getTextureMatrix());
        dstFrame.getRenderTarget().drawFrom(matrixHelper);
        if (clipFrame != transFrame) {
            releaseTempFrame(transFrame);
        }
        transFrame = dstFrame;

        // Runs two passes. The first blurs at the reduced size with pass offset 1, and the second
        // writes at full size with offset 0, bringing the result back to canvas size.
        for (int i = 0; i < 2; i++) {
            dstFrame = obtainFrame();
            blurParams.setPassIndex(i);
            blurParams.setPassOffset(1 - i);
            blurParams.setRadius(MathUtils.clamp((int) (item.getDuration() / 10.0), 1, 10));
            blurFilter.setParams(blurParams);
            blurFilter.setSource(transFrame);
            blurFilter.setWidth(i == 0 ? (int) (width / degree) : width);
            blurFilter.setHeight(i == 0 ? (int) (height / degree) : height);
            dstFrame.getRenderTarget().drawFrom(blurFilter);
            if (clipFrame != transFrame) {
                releaseTempFrame(transFrame);
            }
            transFrame = dstFrame;
        }
        return transFrame;
    }

    /**
     * Builds and caches a VideoClipNode for a clip or an ImageSequenceNode for a sequence. The
     * cache lives until onStop releases every node.
     */
    private RenderStep getNode(MediaItem item) {
        RenderStep node = nodeCache.get(item);
        if (node != null) {
            return node;
        }
        if (item instanceof TimelineClip) {
            node = new VideoClipNode(timeline, (TimelineClip)item, this);
        } else if (item instanceof Sequence) {
            node = new ImageSequenceNode(timeline, (Sequence)item, this);
        }
        nodeCache.put(item, node);
        return node;
    }

    @Override
    protected void onStop() {
        mirrorRenderer.release();
        blendFilter.release();
        transformFilter.release();
        shapeRenderer.release();
        colorFilter.release();
        blurFilter.release();
        paramFilter.release();
        centerFilter.release();
        matrixHelper.release();
        transitionRenderer.release();
        for (RenderStep node : nodeCache.values()) {
            node.release();
        }
        nodeCache.clear();
        for (MediaSource src : sourceRenderers.keySet()) {
            sourceRenderers.get(src).release();
        }
        sourceRenderers.clear();
        layerPlan.release();
        glContext.release();
    }

    @Override
    public int getFrameInterval() {
        return frameIntervalMs;
    }

    /**
     * Returns the shared frame renderer for a source, creating and starting it on first use. Image
     * sources and bitmap-type videos are read as bitmaps; otherwise GIF, then video decoding, are
     * checked in that order. Any other source gets null and nothing is cached. flushSources or
     * onStop later releases the renderer.
     */
    FrameRenderer getRenderer(MediaSource src) {
        FrameRenderer renderer = sourceRenderers.get(src);
        if (renderer != null) {
            return renderer;
        }
        if (src instanceof ImageSource) {
            renderer = new BitmapFrameSource((ImageSource)src, renderConfig);
        } else if (src instanceof VideoSource) {
            VideoSource videoSrc = (VideoSource)src;
            if (videoSrc.isBitmap()) {
                renderer = new BitmapFrameSource(videoSrc, renderConfig);
            } else if (videoSrc.isGif()) {
                renderer = new GifFrameSource(videoSrc, renderConfig);
            } else if (videoSrc.isVideo()) {
                renderer = new VideoFrameSource(videoSrc, renderConfig);
            }
        }
        if (renderer != null) {
            sourceRenderers.put(src, renderer);
            renderer.start();
        }
        return renderer;
    }

    /**
     * These accessors read the per-item state that layerPlan holds for the position last passed to
     * seekTo.
     */
    private BlendParams getStyle(MediaItem item) {
        return layerPlan.getState(item).label;
    }

    private TransformKeyframe getTransform(MediaItem item) {
        return layerPlan.getState(item).transform;
    }

    private List<Style> getEffects(MediaItem item) {
        return layerPlan.getState(item).drawables;
    }

    private List<Effect> getOverlays(MediaItem item) {
        return layerPlan.getState(item).effects;
    }

    private int getTime(MediaItem item, Style style) {
        return layerPlan.getState(item).getStartTime(style);
    }

    private int getDuration(MediaItem item, Style style) {
        return layerPlan.getState(item).getDuration(style);
    }

    /**
     * Every texture taken here is tracked until releaseTempFrame, or the end of renderFrame,
     * recycles it.
     */
    private TextureFrame obtainFrame() {
        TextureFrame frame = TextureFrame.obtain();
        tempFrames.add(frame);
        return frame;
    }

    public EglManager getGlContext() {
        return glContext;
    }
}
