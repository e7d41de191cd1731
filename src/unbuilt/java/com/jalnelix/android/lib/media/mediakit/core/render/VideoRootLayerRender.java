/*
 * Composites a tree of layers into one video frame per render call, using OpenGL shader passes on
 * intermediate frames. onPrepare makes the GL context current and creates the shader renders that
 * onRenderFrame relies on. Each frame records which sources the tree uses, loads effects for the
 * time, renders the root layer recursively, copies the result into the output frame, then recycles
 * intermediates and releases decoders whose sources left the tree. Per layer, content is rotated,
 * reshaped to a ratio, run through shader effects, transformed to root size, blended over an
 * optional background, then run through post effects. Layer renders are cached per Layer and
 * decoders per Source.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.frame.BitmapSourceDecoder;
import com.jalnelix.android.lib.media.mediakit.core.frame.GifSourceDecoder;
import com.jalnelix.android.lib.media.mediakit.core.frame.ImageSourceDecoder;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoFrameDecoder;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoResampleConfig;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoSourceDecoder;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLContext;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTexture;
import com.jalnelix.android.lib.media.mediakit.core.opengl.GLTextureRender;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureRotation;
import com.jalnelix.android.lib.media.mediakit.core.source.BitmapSource;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;
import com.jalnelix.android.lib.media.mediakit.core.source.Source;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VideoRootLayerRender extends RootLayerRender<VideoFrame> {

    /**
     * Filled lazily by getLayerRender and only emptied in onRelease, so a layer keeps its render
     * for the life of this object.
     */
    private final Map<Layer, LayerRender> mLayerRenderMap = new HashMap<>();

    /**
     * Intermediate frames taken during the current frame; each pass hands its input to
     * recycleMidFrame, so normally only the final result is left for onRenderFrame to recycle.
     */
    private final List<VideoFrame> mMidFrameList = new ArrayList<>();

    /**
     * Decoders keyed by source, created by getVideoFrameDecoder and released when their source
     * leaves the layer tree or on release.
     */
    private final Map<Source, VideoFrameDecoder> mImageFrameDecoderMap = new HashMap<>();

    private final GLContext mGLContext;

    /**
     * Sources seen in the previous frame; compared with mCurrentSourceList to find decoders that
     * can be released.
     */
    private final List<Source> mLastSourceList = new ArrayList<>();

    private final List<Source> mCurrentSourceList = new ArrayList<>();

    private final VideoEffectManager mVideoEffectManager;

    private final VideoResampleConfig mVideoResampleConfig;

    /**
     * Pool of one-element arrays reused as the out-parameter of renderNextChildLayer; nested
     * groups each take one, and every array goes back after its step.
     */
    private final LinkedList<int[]> blendLayerIdleIndexCache = new LinkedList<>();

    private int mFrameDurationMs;

    private TransformShaderRender mTransformRender;

    private BlendShaderRender mBlendRender;

    /**
     * Default-constructed effect used only by blendBackgroundFrame.
     */
    private BlendShaderEffect blendShaderEffect = new BlendShaderEffect();

    /**
     * Reused for both blur passes; direction and radius are set again on every pass.
     */
    private GaussianBlurShaderEffect gaussianBlurShaderEffect = new GaussianBlurShaderEffect();

    private ShaderEffectRender mShaderRender;

    private MaskShaderRender mMaskShaderRender;

    private FilterShaderRender mFilterShaderRender;

    private GaussianBlurEffectRender mGaussianBlurEffectRender;

    private SpecialShaderRender mSpecialShaderRender;

    private AnimationShaderRender mAnimationShaderRender;

    /**
     * Shared copy render for rotation, ratio reshaping and background scaling; its size, scale
     * type, texture and rotation persist, so every use sets all of them first.
     */
    private GLTextureRender mContentTextureRender;

    private BackgroundRender mBackgroundRender;


    public VideoRootLayerRender(RootLayer rootLayer) {
        // The two shorter constructors pass null as the shared context; this one also builds a
        // default resample config.
        this(rootLayer, null, new VideoResampleConfig.Builder().build());
    }

    public VideoRootLayerRender(RootLayer rootLayer, VideoResampleConfig videoResampleConfig) {
        this(rootLayer, null, videoResampleConfig);
    }

    public VideoRootLayerRender(RootLayer rootLayer, GLContext sharedGLContext, VideoResampleConfig videoResampleConfig) {
        super(rootLayer);
        mGLContext = new GLContext(sharedGLContext, false);
        mFrameDurationMs = videoResampleConfig.getFrameDurationMs();
        mVideoEffectManager = new VideoEffectManager(mRootLayer);
        mVideoResampleConfig = videoResampleConfig;
    }

    @Override
    protected void onRenderFrame(int timeMs, VideoFrame frame) {

        // Must run before rendering, because releaseUnusedDecoder at the end compares this list
        // with the previous frame's.
        recordCurrentSource(mRootLayer);

        // Effects are loaded for this time before renderLayer reads any effect loader.
        mVideoEffectManager.loadEffect(timeMs);

        VideoFrame layerFrame = renderLayer(timeMs, mRootLayer);

        // Nothing visible at this time, so the output is rendered from the value 0 instead of a
        // layer texture.
        if (layerFrame == null) {
            frame.getTexture().render(0);
        } else {
            GLTexture texture = frame.getTexture();
            texture.render(layerFrame.getTexture());
        }

        // After the whole tree is rendered only layerFrame should remain; a larger count means an
        // intermediate was never passed to recycleMidFrame.
        if (mMidFrameList.size() > 1) {
            LogUtils.warn("video render midFrame size is " + mMidFrameList.size());
        }

        // This also recycles layerFrame, which is safe only because its content was already
        // rendered into the output texture.
        for (VideoFrame videoFrame : mMidFrameList) {
            videoFrame.recycle();
        }

        mMidFrameList.clear();

        releaseUnusedDecoder();
    }

    /**
     * Example: previous sources [A, B], current [B, C]; A's decoder is removed and released, B's
     * is kept, and the previous list becomes [B, C]. C's decoder is created later on demand.
     */
    private void releaseUnusedDecoder() {
        for (Source source : mLastSourceList) {
            if (!mCurrentSourceList.contains(source)) {
                VideoFrameDecoder decoder = mImageFrameDecoderMap.remove(source);
                if (decoder != null) {
                    decoder.release();
                }
            }
        }
        mLastSourceList.clear();
        mLastSourceList.addAll(mCurrentSourceList);
    }

    private void recordCurrentSource(Layer layer) {
        // The list is cleared only at the root, so the recursive calls below accumulate into one
        // list; duplicates are skipped.
        if (layer instanceof RootLayer) {
            mCurrentSourceList.clear();
        }
        if (layer instanceof LayerGroup) {
            LayerGroup group = (LayerGroup) layer;
            int size = group.getLayerSize();

            for (int i = 0; i < size; i++) {
                recordCurrentSource(group.getLayer(i));
            }
        } else if (layer instanceof TrackLayer) {
            TrackLayer trackLayer = (TrackLayer) layer;
            Source source = trackLayer.getSource();
            if (source != null && !mCurrentSourceList.contains(source)) {
                mCurrentSourceList.add(source);
            }
        }
    }

    @Override
    protected void onPrepare() {
        // The context is made current before any render is constructed.
        mGLContext.makeCurrent();
        mTransformRender = new TransformShaderRender();
        mBlendRender = new BlendShaderRender();
        mShaderRender = new ShaderEffectRender();
        mMaskShaderRender = new MaskShaderRender();
        mFilterShaderRender = new FilterShaderRender();
        mGaussianBlurEffectRender = new GaussianBlurEffectRender();
        mSpecialShaderRender = new SpecialShaderRender();
        mAnimationShaderRender = new AnimationShaderRender();
        mContentTextureRender = new GLTextureRender();
        mBackgroundRender = new BackgroundRender(mRootLayer, this);
    }

    private VideoFrame renderLayer(int timeUs, Layer layer) {

        // Time is relative to this layer's start (renderNextChildLayer subtracts it), so a layer
        // before its start or past its measured duration contributes nothing and returns null.
        if (timeUs < 0 || timeUs > layer.getMeasureDurationMs()) {
            return null;
        }

        // The transform effect and its time are read before rendering content, because they apply
        // only in the transform pass further down.
        TransformShaderEffect transformEffect = getTransformEffect(layer);
        final int transformEffectTimeUs = getEffectTimeMs(layer, transformEffect);
        final int transformEffectDurationUs = getEffectDurationMs(layer, transformEffect);

        VideoFrame renderFrame = null;
        if (layer instanceof LayerGroup) {
            renderFrame = renderLayerGroup(timeUs, (LayerGroup) layer);
        } else {
            // Non-group layers render through a cached LayerRender, which is null for layers that
            // are neither TrackLayer nor SequenceFrameLayer.
            LayerRender layerRender = getLayerRender(layer);
            if (layerRender != null) {
                renderFrame = (VideoFrame) layerRender.renderFrame(timeUs);
            }
        }

        if (renderFrame != null) {
            int toRotation = layer.getContentRotation();
            if (toRotation != 0) {
                // For a quarter turn width and height swap: a 1920x1080 frame rotated by 90
                // renders into a 1080x1920 frame, while 180 keeps 1920x1080.
                VideoFrame rotationFrame = obtainMidFrame();

                int midFrameWidth;
                if (toRotation % 180 == 0) {
                    midFrameWidth = renderFrame.getTextureWidth();
                } else {
                    midFrameWidth = renderFrame.getTextureHeight();
                }

                int midFrameHeight;
                if (toRotation % 180 == 0) {
                    midFrameHeight = renderFrame.getTextureHeight();
                } else {
                    midFrameHeight = renderFrame.getTextureWidth();
                }

                mContentTextureRender.setFrameWidth(midFrameWidth);
                mContentTextureRender.setFrameHeight(midFrameHeight);
                mContentTextureRender.setScaleType(ScaleType.FIT_XY);
                mContentTextureRender.setTexture(renderFrame.getTexture());
                TextureRotation.loadRotation(toRotation, mContentTextureRender.getTextureMatrix());
                rotationFrame.getTexture().render(mContentTextureRender);
                recycleMidFrame(renderFrame);
                renderFrame = rotationFrame;
            }

            // Reshapes the content to the layer's ratio while keeping one source side. Example
            // with a 1920x1080 source (ratio about 1.78): ratio 2.0 is wider, giving 1920x960;
            // ratio 1.0 is narrower, giving 1080x1080.
            if (layer.getContentRatio() > 0.0f) {
                float toRatio;
                if (layer.getContentRatio() > 0) {
                    toRatio = layer.getContentRatio();
                } else {
                    toRatio = renderFrame.getTextureRatio();
                }

                float srcW = renderFrame.getTextureWidth();
                float srcH = renderFrame.getTextureHeight();
                float srcRatio = srcW / srcH;

                int midFrameWidth;
                int midFrameHeight;
                if (toRatio >= srcRatio) {
                    midFrameWidth = (int) srcW;
                    midFrameHeight = (int) (srcW / toRatio);
                } else {
                    midFrameHeight = (int) srcH;
                    midFrameWidth = (int) (srcH * toRatio);
                }

                ScaleType transformScaleType;
                // Content type 1 stretches into the new shape, 2 fits inside it, and any other
                // value crops from the center.
                switch (layer.getContentType()) {
                    case 1:
                        transformScaleType = ScaleType.FIT_XY;
                        break;
                    case 2:
                        transformScaleType = ScaleType.FIT_CENTER;
                        break;
                    default:
                        transformScaleType = ScaleType.CENTER_CROP;
                        break;
                }

                VideoFrame midFrame = obtainMidFrame();
                mContentTextureRender.setFrameHeight(midFrameHeight);
                mContentTextureRender.setFrameWidth(midFrameWidth);
                mContentTextureRender.setScaleType(transformScaleType);
                mContentTextureRender.setTexture(renderFrame.getTexture());
                // Rotation is reset to 0 because the shared render may still hold the rotation
                // loaded for the step above.
                TextureRotation.loadRotation(0, mContentTextureRender.getTextureMatrix());
                midFrame.getTexture().render(mContentTextureRender);
                recycleMidFrame(renderFrame);
                renderFrame = midFrame;
            }

            // Shader effects run at content size, before the transform scales the frame to root
            // size.
            renderFrame = loadShaderEffect(layer, renderFrame);

        }

        // Runs before the transform step recycles renderFrame, because a self-background layer
        // reuses renderFrame as its background source.
        VideoFrame backgroundFrame = loadBackgroundFrame(timeUs, renderFrame, layer);

        VideoFrame transformFrame = null;
        // 有可能为空
        if (renderFrame != null) {
            // The transform pass draws the content into a root-sized frame using the layer's
            // transform effect and its time.
            transformFrame = obtainMidFrame();
            GLTexture texture = transformFrame.getTexture();
            mTransformRender.setVideoFrame(renderFrame);
            mTransformRender.setFrameWidth(mRootLayer.getWidth());
            mTransformRender.setFrameHeight(mRootLayer.getHeight());
            mTransformRender.setShaderEffect(transformEffect);
            mTransformRender.setEffectTimeMs(transformEffectTimeUs);
            mTransformRender.setDurationMs(transformEffectDurationUs);
            texture.render(mTransformRender);
            recycleMidFrame(renderFrame);
        }

        // Foreground and background are both root-sized at this point, so they can be blended
        // directly.
        VideoFrame blendFrame = blendBackgroundFrame(timeUs, layer, transformFrame, backgroundFrame);

        // Post effects run last, on the blended root-sized frame.
        VideoFrame postFrame = loadPostShaderEffect(layer, blendFrame);

        return postFrame;
    }

    private void recycleMidFrame(VideoFrame renderFrame) {
        // The contains check recycles only frames made by obtainMidFrame, leaving frames returned
        // by layer or background renders alone, and stops the same frame being recycled twice.
        if (mMidFrameList.contains(renderFrame)) {
            mMidFrameList.remove(renderFrame);
            renderFrame.recycle();
        }
    }

    /**
     * Draws the foreground over the background at root size; if either is missing the other is
     * returned unchanged and nothing is drawn.
     */
    private VideoFrame blendBackgroundFrame(int timeMs, Layer layer,
                                            VideoFrame foregroundFrame, VideoFrame backgroundFrame) {
        if (foregroundFrame == null) {
            return backgroundFrame;
        }

        if (backgroundFrame == null) {
            return foregroundFrame;
        }

        VideoFrame blendFrame = obtainMidFrame();

        mBlendRender.setVideoFrame(backgroundFrame);
        mBlendRender.setVideoFrame2(foregroundFrame);
        mBlendRender.setFrameWidth(mRootLayer.getWidth());
        mBlendRender.setFrameHeight(mRootLayer.getHeight());
        mBlendRender.setShaderEffect(blendShaderEffect);
        mBlendRender.setEffectTimeMs(timeMs);
        mBlendRender.setDurationMs(layer.getMeasureDurationMs());
        blendFrame.getTexture().render(mBlendRender);

        recycleMidFrame(foregroundFrame);
        recycleMidFrame(backgroundFrame);

        return blendFrame;
    }

    private VideoFrame loadBackgroundFrame(int timeMs, VideoFrame foregroundFrame, Layer layer) {
        // A self-background layer uses its own foreground as background; any other layer asks the
        // background render for one.
        VideoFrame backgroundFrame = !layer.isSelfBackground() ? mBackgroundRender.renderFrame(timeMs, layer) : foregroundFrame;

        if (backgroundFrame != null) {
            VideoFrame midFrame = obtainMidFrame();
            mContentTextureRender.setFrameWidth(mRootLayer.getWidth());
            mContentTextureRender.setFrameHeight(mRootLayer.getHeight());
            mContentTextureRender.setScaleType(ScaleType.CENTER_CROP);
            mContentTextureRender.setTexture(backgroundFrame.getTexture());
            TextureRotation.loadRotation(0, mContentTextureRender.getTextureMatrix());
            midFrame.getTexture().render(mContentTextureRender);
            // The foreground is not recycled here because the caller still needs it for the
            // transform pass.
            if (foregroundFrame != backgroundFrame) {
                recycleMidFrame(backgroundFrame);
            }
            backgroundFrame = midFrame;
        }

        if (backgroundFrame == null) {
            return null;
        }

        // Blur runs only when the layer asks for it and the intensity is positive.
        if (!layer.isBlurBackground() || !(layer.getBlurIntensity() > 0)) {
            return backgroundFrame;
        }

        final int pass = 2;

        int width = backgroundFrame.getTextureWidth();
        int height = backgroundFrame.getTextureHeight();
        // Downscale factor from intensity, clamped to 2..5: intensity 30 gives 4, so 1920x1080
        // blurs at 480x270; intensity 5 gives 1.5, raised to 2; intensity 100 gives 11, cut to 5.
        float scaleRatio = MathUtils.clamp(layer.getBlurIntensity() / 10f + 1, 2f, 5f);

        VideoFrame midFrame = obtainMidFrame();
        mContentTextureRender.setFrameWidth((int) (width / (1f * scaleRatio)));
        mContentTextureRender.setFrameHeight((int) (height / (1f * scaleRatio)));
        mContentTextureRender.setScaleType(ScaleType.FIT_XY);
        mContentTextureRender.setTexture(backgroundFrame.getTexture());
        TextureRotation.loadRotation(0, mContentTextureRender.getTextureMatrix());
        midFrame.getTexture().render(mContentTextureRender);
        if (foregroundFrame != backgroundFrame) {
            recycleMidFrame(backgroundFrame);
        }
        backgroundFrame = midFrame;

        // Two separable passes: the first uses direction (0, 1) at the reduced size, the second
        // uses (1, 0) and renders back at full size. The radius is intensity divided by 10,
        // truncated and clamped to 1..10, so 30 gives 3 and 5 gives 1.
        for (int i = 0; i < pass; i++) {
            midFrame = obtainMidFrame();
            gaussianBlurShaderEffect.setDirectionX(i);
            gaussianBlurShaderEffect.setDirectionY(1 - i);
            gaussianBlurShaderEffect.setBlurRadius(MathUtils.clamp((int) (layer.getBlurIntensity() / 10.0), 1, 10));
            mGaussianBlurEffectRender.setShaderEffect(gaussianBlurShaderEffect);
            mGaussianBlurEffectRender.setVideoFrame(backgroundFrame);
            mGaussianBlurEffectRender.setFrameWidth((int) ((i == 0 ? width / (1f * scaleRatio) : width)));
            mGaussianBlurEffectRender.setFrameHeight((int) ((i == 0 ? height / (1f * scaleRatio) : height)));
            midFrame.getTexture().render(mGaussianBlurEffectRender);
            if (foregroundFrame != backgroundFrame) {
                recycleMidFrame(backgroundFrame);
            }
            backgroundFrame = midFrame;
        }

        return backgroundFrame;
    }

    private VideoFrame obtainMidFrame() {
        // Every intermediate is registered, so any that is not recycled along the way is still
        // freed at the end of onRenderFrame.
        VideoFrame videoFrame = VideoFrame.obtain();
        mMidFrameList.add(videoFrame);
        return videoFrame;
    }

    /**
     * Walks the children from index -1; each step renders the next child, plus any blend-behind
     * followers, and blends it over the accumulated result. Example with three plain children:
     * steps consume 0, 1, 2; the step from 2 moves the index to 3 with no frame, and the loop
     * ends.
     */
    private VideoFrame renderLayerGroup(int timeUs, LayerGroup group) {
        int layerSize = group.getLayerSize();
        if (layerSize == 0) {
            return null;
        }

        int i = -1;
        VideoFrame groupRenderFrame = null;
        while (i < layerSize) {
            int[] nextLayerIndexWrapper = blendLayerIdleIndexCache.pollFirst();
            if (nextLayerIndexWrapper == null) {
                nextLayerIndexWrapper = new int[1];
            }
            nextLayerIndexWrapper[0] = 0;
            VideoFrame videoFrame = renderNextChildLayer(i, layerSize, timeUs, group, nextLayerIndexWrapper);
            if (videoFrame != null) {
                // The index can reach layerSize when the last child is blend-behind with nothing
                // after it, so it is clamped to the last child. The blend uses the layer of the
                // last child consumed in this step.
                Layer layer = group.getLayer(Math.min(nextLayerIndexWrapper[0], layerSize - 1));
                groupRenderFrame = blendVideoFrame(groupRenderFrame, videoFrame, layer, false);
            }
            i = nextLayerIndexWrapper[0];
            blendLayerIdleIndexCache.offer(nextLayerIndexWrapper);
        }

        return groupRenderFrame;
    }

    private VideoFrame renderNextChildLayer(int index, int layerSize, int timeUs, LayerGroup group, int[] nextLayerIndexWrapper) {
        // Stores the last consumed index; the recursion below advances it past every follower it
        // pulls in.
        nextLayerIndexWrapper[0] = index + 1;
        if (index + 1 >= layerSize) {
            return null;
        }
        Layer nextLayer = group.getLayer(index + 1);
        BlendShaderEffect blendEffect = getBlendShaderEffect(nextLayer);
        VideoFrame videoFrame = renderLayer(timeUs - nextLayer.getStartTimeMs(), nextLayer);
        // A blend-behind child is blended with the result of the following child, flagged as
        // behind; the recursion continues while each consumed child is blend-behind.
        if (blendEffect != null && blendEffect.isBlendBehind()) {
            VideoFrame nextFrame = renderNextChildLayer(index + 1,
                    layerSize, timeUs, group, nextLayerIndexWrapper);

            videoFrame = blendVideoFrame(videoFrame, nextFrame, nextLayer, true);
        }

        return videoFrame;
    }

    /**
     * Applies the layer's effects in list order, each rendering into a new frame of the same size
     * and recycling its input; an empty list returns the input unchanged. Called only with a
     * non-null frame.
     */
    private VideoFrame loadShaderEffect(Layer layer, VideoFrame videoFrame) {
        List<ShaderEffect> shaderEffectList = getShaderEffectList(layer);
        for (ShaderEffect shaderEffect : shaderEffectList) {
            int effectTimeMs = getEffectTimeMs(layer, shaderEffect);
            int durationUs = getEffectDurationMs(layer, shaderEffect);
            ShaderEffectRender shaderEffectRender = mShaderRender;
            // Mask, filter and special effects each have their own render; any other type uses the
            // general one.
            if (shaderEffect instanceof MaskShaderEffect) {
                shaderEffectRender = mMaskShaderRender;
            } else if (shaderEffect instanceof FilterShaderEffect) {
                shaderEffectRender = mFilterShaderRender;
            } else if (shaderEffect instanceof SpecialShaderEffect) {
                shaderEffectRender = mSpecialShaderRender;
            }
            VideoFrame renderFrame = obtainMidFrame();
            shaderEffectRender.setVideoFrame(videoFrame);
            shaderEffectRender.setFrameWidth(videoFrame.getTextureWidth());
            shaderEffectRender.setFrameHeight(videoFrame.getTextureHeight());
            shaderEffectRender.setEffectTimeMs(effectTimeMs);
            shaderEffectRender.setDurationMs(durationUs);
            shaderEffectRender.setShaderEffect(shaderEffect);
            renderFrame.getTexture().render(shaderEffectRender);
            recycleMidFrame(videoFrame);
            videoFrame = renderFrame;
        }
        return videoFrame;
    }

    /**
     * Same chain as loadShaderEffect, but on the root-sized blended frame, and null input returns
     * null.
     */
    private VideoFrame loadPostShaderEffect(Layer layer, VideoFrame videoFrame) {
        if (videoFrame == null) {
            return null;
        }
        List<PostShaderEffect> shaderEffectList = getPostShaderEffectList(layer);
        for (PostShaderEffect shaderEffect : shaderEffectList) {
            int effectTimeMs = getEffectTimeMs(layer, shaderEffect);
            int durationUs = getEffectDurationMs(layer, shaderEffect);
            ShaderEffectRender shaderEffectRender = mShaderRender;
            if (shaderEffect instanceof AnimationShaderEffect) {
                // Animation effects also receive the parent offsets of the layer's transform
                // effect.
                TransformShaderEffect transformShaderEffect = getTransformEffect(layer);
                mAnimationShaderRender.setTransformOffsetX(transformShaderEffect.getParentOffsetX());
                mAnimationShaderRender.setTransformOffsetY(transformShaderEffect.getParentOffsetY());
                shaderEffectRender = mAnimationShaderRender;
            }
            VideoFrame renderFrame = obtainMidFrame();
            shaderEffectRender.setVideoFrame(videoFrame);
            shaderEffectRender.setFrameWidth(videoFrame.getTextureWidth());
            shaderEffectRender.setFrameHeight(videoFrame.getTextureHeight());
            shaderEffectRender.setEffectTimeMs(effectTimeMs);
            shaderEffectRender.setDurationMs(durationUs);
            shaderEffectRender.setShaderEffect(shaderEffect);
            renderFrame.getTexture().render(shaderEffectRender);
            recycleMidFrame(videoFrame);
            videoFrame = renderFrame;
        }
        return videoFrame;
    }

    private LayerRender getLayerRender(Layer layer) {
        // Creates the render on first request and reuses it for every later frame.
        LayerRender layerRender = mLayerRenderMap.get(layer);
        if (layerRender != null) {
            return layerRender;
        }
        if (layer instanceof TrackLayer) {
            layerRender = new VideoTrackLayerRender(mRootLayer, (TrackLayer) layer, this);
        } else if (layer instanceof SequenceFrameLayer) {
            layerRender = new VideoSequenceFrameLayerRender(mRootLayer, (SequenceFrameLayer) layer, this);
        }
        mLayerRenderMap.put(layer, layerRender);
        return layerRender;
    }

    /**
     * Draws videoFrame2 with videoFrame1 at root size using blendLayer's effect; either being null
     * returns the other with no draw. The behind flag is set on the effect first, so the same
     * effect draws differently for group accumulation and for blend-behind pairing.
     */
    private VideoFrame blendVideoFrame(VideoFrame videoFrame1, VideoFrame videoFrame2,
                                       Layer blendLayer, boolean blendBehindValue) {
        if (videoFrame1 == null) {
            return videoFrame2;
        }

        if (videoFrame2 == null) {
            return videoFrame1;
        }

        BlendShaderEffect blendEffect = getBlendShaderEffect(blendLayer);
        if (blendEffect != null) {
            blendEffect.setCurrentBlendBehind(blendBehindValue);
        }

        int blendEffectTimeMs = getEffectTimeMs(blendLayer, blendEffect);
        int blendEffectDurationUs = getEffectDurationMs(blendLayer, blendEffect);

        VideoFrame videoFrame = obtainMidFrame();
        GLTexture texture = videoFrame.getTexture();
        mBlendRender.setVideoFrame(videoFrame1);
        mBlendRender.setVideoFrame2(videoFrame2);
        mBlendRender.setFrameWidth(mRootLayer.getWidth());
        mBlendRender.setFrameHeight(mRootLayer.getHeight());
        mBlendRender.setShaderEffect(blendEffect);
        mBlendRender.setEffectTimeMs(blendEffectTimeMs);
        mBlendRender.setDurationMs(blendEffectDurationUs);
        texture.render(mBlendRender);

        recycleMidFrame(videoFrame1);
        recycleMidFrame(videoFrame2);

        return videoFrame;
    }

    @Override
    protected void onRelease() {
        // Renders, layer renders, decoders and the effect manager are released first, then the
        // context last.
        mTransformRender.release();
        mBlendRender.release();
        mShaderRender.release();
        mMaskShaderRender.release();
        mFilterShaderRender.release();
        mGaussianBlurEffectRender.release();
        mSpecialShaderRender.release();
        mAnimationShaderRender.release();
        mContentTextureRender.release();
        mBackgroundRender.release();

        for (LayerRender layerRender : mLayerRenderMap.values()) {
            layerRender.release();
        }
        mLayerRenderMap.clear();

        for (Source source : mImageFrameDecoderMap.keySet()) {
            VideoFrameDecoder videoFrameDecoder = mImageFrameDecoderMap.get(source);
            videoFrameDecoder.release();
        }

        mImageFrameDecoderMap.clear();

        mVideoEffectManager.release();

        mGLContext.release();
    }

    @Override
    public int getFrameDurationMs() {
        return mFrameDurationMs;
    }

    /**
     * Returns the cached decoder for a source or creates one. For a MediaSource the image check
     * comes first, then GIF, then video. Sources of no known kind get null, which is not cached,
     * so each call tries again. A new decoder is prepared once, right after caching.
     */
    VideoFrameDecoder getVideoFrameDecoder(Source source) {
        VideoFrameDecoder decoder = mImageFrameDecoderMap.get(source);
        if (decoder != null) {
            return decoder;
        }
        if (source instanceof BitmapSource) {
            decoder = new BitmapSourceDecoder((BitmapSource) source, mVideoResampleConfig);
        } else if (source instanceof MediaSource) {
            MediaSource mediaSource = (MediaSource) source;
            if (mediaSource.hasImage()) {
                decoder = new ImageSourceDecoder(mediaSource, mVideoResampleConfig);
            } else if (mediaSource.hasGif()) {
                decoder = new GifSourceDecoder(mediaSource, mVideoResampleConfig);
            } else if (mediaSource.hasVideo()) {
                decoder = new VideoSourceDecoder(mediaSource, mVideoResampleConfig);
            }
        }
        if (decoder != null) {
            mImageFrameDecoderMap.put(source, decoder);
            decoder.prepare();
        }
        return decoder;
    }

    private BlendShaderEffect getBlendShaderEffect(Layer layer) {
        // These helpers all go through the layer's effect loader, so they reflect the most recent
        // loadEffect call in onRenderFrame.
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.blendEffect;
    }

    private TransformShaderEffect getTransformEffect(Layer layer) {
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.transformEffect;
    }

    private List<ShaderEffect> getShaderEffectList(Layer layer) {
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.shaderEffectList;
    }

    private List<PostShaderEffect> getPostShaderEffectList(Layer layer) {
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.postShaderEffectList;
    }

    private int getEffectTimeMs(Layer layer, ShaderEffect effect) {
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.getEffectTimeMs(effect);
    }

    private int getEffectDurationMs(Layer layer, ShaderEffect effect) {
        VideoEffectManager.VideoEffectLoader videoEffectLoader = mVideoEffectManager.getVideoEffectLoader(layer);
        return videoEffectLoader.getDurationMs(effect);
    }

    /**
     * Exposes the context this object created in its constructor.
     */
    public GLContext getGLContext() {
        return mGLContext;
    }

}
