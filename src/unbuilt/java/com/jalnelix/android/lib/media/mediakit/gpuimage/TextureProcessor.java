/*
 * Declares the contract of a texture rendering stage. renderToTexture takes a texture id and
 * returns an int. The other methods configure filters and effects, manage stickers and touch
 * input, set the viewport, and control an attached image and its transition playback.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;

import com.jalnelix.android.lib.media.mediakit.gpuimage.render.DynamicRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterEffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterRender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface TextureProcessor {
    void clearSticker();

    int renderToTexture(int textureId);

    void clearFrameBuffer();

    void setFilterBitmap(Bitmap bitmap);

    void setFilterIntensity(float value);

    void setRightFilterBitmap(Bitmap bitmap);

    void setRightFilterIntensity(float value);

    void setEffectValue(Pair<String, Float> pair);

    void setFilterEffectRender(FilterEffectRender filterEffectRender);

    void setFilterRender(FilterRender filterRender);

    void setFilterUri(Uri uri);

    void setRightFilterUri(Uri rightFilterUri);

    void release();

    void setStickerList(List<GpuSticker> gpuStickerList);

    void onTouchEvent(MotionEvent event);

    void setFilterRatio(float filterRatio);

    void setEffectValues(HashMap<String, Float> effectIntensities);

    void setEffectId(int effect);

    void setViewPortSize(int viewPortWidth, int viewPortHeight);

    void setDynamicRender(DynamicRender dynamicRender);

    void addStickerList(List<GpuSticker> list);

    void addSticker(GpuSticker gpuSticker);

    void removeSticker(GpuSticker gpuSticker);

    void cleanTexture();

    void setRenderToScreen(boolean renderToScreen);

    void setAttachImage(Bitmap bitmap);

    void setAttachImageType(int attachImageType);

    /**
     * Takes the transition as JSON text; the next method takes ImageTransition entries that are
     * already built, such as those ImageTransition.parse returns.
     */
    void setAttachImageTransitionFile(String jsonData);

    void setAttachImageTransitionList(List<ImageTransition> list);

    void setAttachImageBlurBackground(boolean blur);

    void startAttachImageTransition();

    /**
     * The two seek overloads differ by the time unit in their parameter names, milliseconds here
     * and microseconds in the next one, and only this one has a force flag.
     */
    void seekToAttachImageTransition(long presentationTimeMs, boolean force);

    void seekToAttachImageTransition(long presentationTimeUs);

    void stopAttachImageTransition();

    void setAttachImagePosition(float[] array);

    void setStickerVisible(boolean visible);

    void setEffectShader(Map<String, Object> map);

    /**
     * Hands a Runnable to the implementation; the interface does not fix when, or on which thread,
     * it runs.
     */
    void runOnRender(Runnable runnable);
}
