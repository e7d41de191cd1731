/*
 * Applies a stack of GPU effects (effect shader, filters, filter effect, dynamic render, attached
 * image transitions and stickers) to an input texture and returns the processed texture. Public
 * setters never touch the renders directly: they queue Runnables in drawList, and renderToTexture,
 * called on the rendering thread, drains that queue before frameBufferRender draws the input
 * texture through its child renders. Child renders are created lazily inside the queued Runnables
 * and added to frameBufferRender, which orders them with SORT_MAP. A positive size from
 * setViewPortSize is needed before anything renders. release drops every render and the queue, so
 * the pipeline rebuilds on the next configured frame.
 */
package com.jalnelix.android.lib.media.mediakit.gpuimage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.BaseTextureRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.DynamicRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.EffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterEffectRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FilterRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.FrameBufferRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.ImageTransitionRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.OverlayRender;
import com.jalnelix.android.lib.media.mediakit.gpuimage.render.StickerListRender;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GpuImageProcessor implements TextureProcessor {


    /**
     * Keys that setEffectShader looks up in its map to find the fragment and vertex shader
     * sources.
     */
    public static final String SHADER_FRAGMENT_TYPE = "fsh";
    public static final String SHADER_VERTEX_TYPE = "vsh";
    public static final String[] EFFECT_NAMES = EffectRender.EFFECT_NAMES;

    /**
     * Rank used by the comparator; a lower value sorts earlier.
     */
    public static final Map<Class, Integer> SORT_MAP = new HashMap<>();

    static {
        // Sort order of the renders inside the frame buffer:
        // EffectRender -> FilterRender -> FilterEffectRender -> DynamicRender -> OverlayRender -> StickerListRender
        SORT_MAP.put(EffectRender.class, 1);
        SORT_MAP.put(FilterRender.class, 2);
        SORT_MAP.put(FilterEffectRender.class, 3);
        SORT_MAP.put(DynamicRender.class, 4);
        SORT_MAP.put(OverlayRender.class, 5);
        SORT_MAP.put(StickerListRender.class, 6);

    }

    private FrameBufferRender frameBufferRender;
    private Handler renderHandler;
    /**
     * Copy-on-write so callers on any thread can queue work while the render thread iterates; work
     * waits here until the next renderToTexture.
     */
    private List<Runnable> drawList = new CopyOnWriteArrayList<>();
    /**
     * Orders child renders by their SORT_MAP rank, looked up by exact class, so subclasses of
     * these renders have no rank.
     */
    private Comparator<BaseTextureRender> comparator = new Comparator<BaseTextureRender>() {
        @Override
        public int compare(BaseTextureRender o1, BaseTextureRender o2) {
            if (o1 == null || o2 == null)
                return 1;
            Integer integer1 = SORT_MAP.get(o1.getClass());
            Integer integer2 = SORT_MAP.get(o2.getClass());
            // A null or unranked render compares as greater than the other argument whichever
            // order the two are passed in.
            if (integer1 == null || integer2 == null) {
                return 1;
            }
            // Example: FilterRender (2) against DynamicRender (4) gives -2, so the filter sorts
            // before the dynamic render.
            return integer1 - integer2;
        }
    };


    private FilterEffectRender filterEffectRender;//效果区间的某个效果Render
    private FilterRender filterRender;//一套滤镜Render
    private StickerListRender stickerRender;//多贴纸Render
    private DynamicRender dynamicRender;//动态滤镜Render
    private ImageTransitionRender imageTransitionRender;//配图Render
    private EffectRender effectRender;//单个效果图Render

    /**
     * Zero means not configured yet; renderToTexture passes input through until both are positive.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Stores the size only; renders created later take it at creation, and updateFrameBuffer
     * pushes it to the frame buffer and sticker render on each frame.
     */
    @Override
    public synchronized void setViewPortSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the input id unchanged when there is no app context, the id is not positive or no
     * size is set; queued work then stays pending. Example: before setViewPortSize, width is 0, so
     * texture 5 comes back as 5.
     */
    @Override
    public synchronized int renderToTexture(int textureId) {
        if (MediaKit.getAppContext() == null || textureId <= 0
                || width <= 0 || height <= 0)
            return textureId;
        // The frame buffer must exist before the queue runs, because the queued Runnables add
        // renders to it or call it directly.
        updateHandler();
        updateFrameBuffer();
        runDrawList();
        return frameBufferRender.draw(textureId);
    }

    /**
     * Same guard as renderToTexture, so the time is only applied when a frame will actually be
     * drawn.
     */
    public synchronized int renderToTexture(int textureId, long presentationTimeUs) {
        if (MediaKit.getAppContext() == null || textureId <= 0
                || width <= 0 || height <= 0)
            return textureId;
        setPresentationTimeUs(presentationTimeUs);
        return renderToTexture(textureId);
    }

    /**
     * Only the sticker render receives the timestamp, and only when one has already been created.
     */
    private void setPresentationTimeUs(long presentationTimeUs) {
        if (stickerRender != null) {
            stickerRender.setPresentationTimeUs(presentationTimeUs);
        }
    }

    /**
     * The iterator walks a snapshot, so Runnables queued while it runs are left for the next
     * frame.
     */
    private void runDrawList() {
        Iterator<Runnable> iterator = drawList.iterator();
        while (iterator.hasNext()) {
            Runnable runnable;
            try {
                runnable = iterator.next();
                runnable.run();
                // Removal follows a successful run; a Runnable that throws is logged and stays
                // queued, so it runs again on the next frame.
                drawList.remove(runnable);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * Tracks the looper of the thread calling renderToTexture; a thread without a looper clears
     * the handler, and a different looper gets a new handler.
     */
    private void updateHandler() {
        Handler oldHandler = renderHandler;
        Looper newLooper = Looper.myLooper();
        Looper oldLooper = oldHandler != null ? oldHandler.getLooper() : null;
        if (newLooper == null) {
            renderHandler = null;
            return;
        }
        if (newLooper != oldLooper) {
            renderHandler = new Handler(newLooper);
        }
    }

    /**
     * Runs at the next frame, after updateFrameBuffer has created the frame buffer.
     */
    @Override
    public void setRenderToScreen(final boolean toScreen) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                frameBufferRender.setRenderToScreen(toScreen);
            }
        });
    }

    /**
     * With a known render handler the cleanup runs at once or is posted to that thread; otherwise
     * it waits in the draw queue for the next frame.
     */
    @Override
    public synchronized void cleanTexture() {
        Runnable cleanTextureRunnable = new Runnable() {
            @Override
            public void run() {
                if (frameBufferRender != null) {
                    frameBufferRender.cleanTexture();
                }
            }
        };
        if (renderHandler != null) {
            queueEvent(cleanTextureRunnable);
        } else {
            runOnRender(cleanTextureRunnable);
        }
    }

    /**
     * Like the other sticker calls, this creates the sticker render on first use inside the queued
     * Runnable.
     */
    @Override
    public void addSticker(final GpuSticker sticker) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.addSticker(sticker);
            }
        });
    }

    @Override
    public void removeSticker(final GpuSticker sticker) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.removeSticker(sticker);
            }
        });
    }

    /**
     * An empty or null list is skipped when no sticker render exists, so clearing never creates
     * one.
     */
    @Override
    public void setStickerList(final List<GpuSticker> stickers) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (stickerRender == null && ListUtils.isEmpty(stickers))
                    return;
                updateStickerListRender();
                stickerRender.setStickerList(stickers);
            }
        });
    }

    @Override
    public void addStickerList(final List<GpuSticker> stickers) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.addStickerList(stickers);
            }
        });
    }

    @Override
    public void clearSticker() {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.clearSticker();
            }
        });
    }

    @Override
    public void setStickerVisible(final boolean isShow) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.setStickerVisible(isShow);
            }
        });
    }

    /**
     * Null events are ignored.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (event == null) {
            return;
        }
        // The copy gives the queued Runnable its own event, independent of the caller's instance,
        // since it is consumed only on the next frame.
        final MotionEvent stickMotionEvent = MotionEvent.obtain(event);
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateStickerListRender();
                stickerRender.setMotionEvent(stickMotionEvent);
            }
        });
    }

    /**
     * Only the frame buffer is released explicitly; child renders are dropped by reference.
     * Zeroing the size makes renderToTexture a pass-through until setViewPortSize is called again.
     */
    @Override
    public synchronized void release() {
        drawList.clear();
        renderHandler = null;
        width = 0;
        height = 0;
        if (frameBufferRender != null) {
            frameBufferRender.release();
        }
        frameBufferRender = null;
        filterRender = null;
        dynamicRender = null;
        filterEffectRender = null;
        stickerRender = null;
        imageTransitionRender = null;
        effectRender = null;
    }


    /**
     * Nothing runs immediately; the Runnable runs on the thread of the next renderToTexture that
     * passes its guard.
     */
    @Override
    public void runOnRender(Runnable runnable) {
        if (runnable == null)
            return;
        drawList.add(runnable);
    }

    /**
     * Runs inline when there is no handler or the caller is already on the handler's thread, and
     * posts to that thread otherwise.
     */
    private void queueEvent(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Handler handler = renderHandler;
        if (handler != null) {
            if (handler.getLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                handler.post(runnable);
            }
        } else {
            runnable.run();
        }
    }


    @Override
    @Deprecated
    public void setEffectId(final int effectId) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateEffectRender();
                effectRender.setEffectId(effectId);
            }
        });
    }

    /**
     * Creates the filter render on first use; the left and right setters configure the two sides
     * that setFilterRatio divides.
     */
    @Override
    public void setFilterBitmap(final Bitmap filterBitmap) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setLeftFilterBitmap(filterBitmap);
            }
        });
    }

    /**
     * Swaps the filter render: the old one leaves the frame buffer and frees its texture before
     * the new one gets the current size and joins. A null render only removes the current one.
     */
    @Override
    public void setFilterRender(final FilterRender render) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (filterRender != null) {
                    frameBufferRender.removeRender(filterRender);
                    filterRender.cleanTexture();
                    filterRender = null;
                }
                if (render != null) {
                    filterRender = render;
                    filterRender.setViewPortSize(width, height);
                    frameBufferRender.addRender(filterRender);
                }
            }
        });
    }

    @Override
    public void setFilterEffectRender(final FilterEffectRender render) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (filterEffectRender != null) {
                    frameBufferRender.removeRender(filterEffectRender);
                    filterEffectRender.cleanTexture();
                    filterEffectRender = null;
                }
                if (render != null) {
                    filterEffectRender = render;
                    filterEffectRender.setViewPortSize(width, height);
                    frameBufferRender.addRender(filterEffectRender);
                }

            }
        });
    }

    /**
     * Does nothing without a filter effect render; neither value setter creates one.
     */
    @Override
    public void setEffectValue(final Pair<String, Float> effect) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (filterEffectRender != null) {
                    filterEffectRender.updateNewValue(effect);
                }
            }
        });
    }

    @Override
    public void setEffectValues(final HashMap<String, Float> effects) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (filterEffectRender != null) {
                    filterEffectRender.updateNewValues(effects);
                }
            }
        });
    }

    /**
     * Same swap as setFilterRender, except the new render is also started before it joins the
     * frame buffer.
     */
    @Override
    public void setDynamicRender(final DynamicRender render) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (dynamicRender != null) {
                    frameBufferRender.removeRender(dynamicRender);
                    dynamicRender.cleanTexture();
                    dynamicRender = null;
                }
                if (render != null) {
                    dynamicRender = render;
                    dynamicRender.setViewPortSize(width, height);
                    dynamicRender.play();
                    frameBufferRender.addRender(dynamicRender);
                }
            }
        });
    }

    @Override
    public void setFilterUri(final Uri filterUri) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setLeftFilterUri(filterUri);
            }
        });
    }

    @Override
    public void setFilterIntensity(final float intensity) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setLeftFilterIntensity(intensity);
            }
        });
    }

    @Override
    public void setRightFilterBitmap(final Bitmap filterBitmap) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setRightFilterBitmap(filterBitmap);
            }
        });
    }

    @Override
    public void setRightFilterUri(final Uri filterUri) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setRightFilterUri(filterUri);
            }
        });
    }

    @Override
    public void setRightFilterIntensity(final float intensity) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setRightFilterIntensity(intensity);
            }
        });
    }

    @Override
    public void setFilterRatio(final float ratio) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateFilterRender();
                filterRender.setFilterRatio(ratio);
            }
        });
    }

    /**
     * All attached-image calls create the image transition render, wrapped in an overlay, on first
     * use.
     */
    @Override
    public void setAttachImage(final Bitmap image) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.setImage(image);
            }
        });
    }

    @Override
    public void setAttachImageTransitionFile(final String filePath) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.setTransitionFile(filePath);
            }
        });
    }

    @Override
    public void setAttachImageTransitionList(final List<ImageTransition> imageTransition) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.setTransitionList(imageTransition);
            }
        });
    }

    @Override
    public void startAttachImageTransition() {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.startTransition();
            }
        });
    }

    @Override
    public void stopAttachImageTransition() {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.stopTransition();
            }
        });
    }

    @Override
    public void setAttachImageType(final int imageType) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.setImageType(imageType);
            }
        });
    }

    /**
     * Uses false for mergeRepeat.
     */
    @Override
    public void seekToAttachImageTransition(final long timeStamp) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.seekTo(timeStamp, false);
            }
        });
    }

    @Override
    public void seekToAttachImageTransition(final long timeStamp, final boolean mergeRepeat) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.seekTo(timeStamp, mergeRepeat);
            }
        });
    }

    /**
     * Runs at the next frame, after updateFrameBuffer has created the frame buffer.
     */
    @Override
    public void clearFrameBuffer() {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                frameBufferRender.clearFrameBuffer();
            }
        });
    }


    /**
     * Loads the effect shaders from a map whose "fsh" and "vsh" values may be a File, a String
     * with an asset prefix, or a plain file path String.
     */
    @Override
    public void setEffectShader(final Map<String, Object> shaderMap) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                // A null or empty map creates no effect render when none exists yet.
                if (effectRender == null && (shaderMap == null || shaderMap.size() == 0)) {
                    return;
                }
                updateEffectRender();
                if (shaderMap != null) {
                    Object fsh = shaderMap.get(SHADER_FRAGMENT_TYPE);
                    Object vsh = shaderMap.get(SHADER_VERTEX_TYPE);
                    // When both shaders are missing or empty the bundled default assets are used.
                    // If only one is given, only that one is set and the other keeps its previous
                    // source.
                    if ((fsh == null || fsh.equals("")) && (vsh == null || vsh.equals(""))) {
                        effectRender.setVertexShaderAssetPath("shader/effects.vsh");
                        effectRender.setFragmentShaderAssetPath("shader/effects.fsh");
                        return;
                    }
                    if (fsh instanceof File) {
                        effectRender.setFragmentShader((File) fsh);
                    } else if (fsh instanceof String) {
                        String assetPath = (String) fsh;
                        if (assetPath.startsWith("asset://")) {
                            effectRender.setFragmentShaderAssetPath(assetPath.replace("asset://", ""));
                        } else
                            effectRender.setFragmentShader(new File(assetPath));

                    }
                    if (vsh instanceof File) {
                        effectRender.setVertexShader((File) vsh);
                    } else if (vsh instanceof String) {
                        String assetPath = (String) vsh;
                        if (assetPath.startsWith("asset://")) {
                            effectRender.setVertexShaderAssetPath(assetPath.replace("asset://", ""));
                        } else
                            effectRender.setVertexShader(new File(assetPath));

                    }
                } else {
                    effectRender.setVertexShaderAssetPath("shader/effects.vsh");
                    effectRender.setFragmentShaderAssetPath("shader/effects.fsh");
                }
            }
        });
    }

    /**
     * The position array is handed to the transition render unchanged.
     */
    @Override
    public void setAttachImagePosition(final float[] position) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                updateImageTransitionRender();
                imageTransitionRender.setImagePosition(position);
            }
        });
    }

    /**
     * Only a true flag with an existing transition render is forwarded; false, or no render yet,
     * leaves everything unchanged.
     */
    @Override
    public void setAttachImageBlurBackground(final boolean isBlurBackground) {
        runOnRender(new Runnable() {
            @Override
            public void run() {
                if (imageTransitionRender == null || !isBlurBackground) {
                    return;
                }
                updateImageTransitionRender();
                imageTransitionRender.setBlurBackground(isBlurBackground);
            }
        });
    }

    /**
     * Creates the frame buffer once, with the comparator, and refreshes the current size on each
     * frame; the sticker render is resized here too.
     */
    private void updateFrameBuffer() {
        if (frameBufferRender == null) {
            frameBufferRender = new FrameBufferRender();
            frameBufferRender.setComparator(comparator);
        }
        if (stickerRender != null) {
            stickerRender.setViewPortSize(width, height);
        }
        frameBufferRender.setViewPortSize(width, height);
    }


    /**
     * Like the other lazy creators, this needs frameBufferRender to exist, so it is only called
     * from queued Runnables.
     */
    private void updateImageTransitionRender() {
        if (imageTransitionRender != null) return;
        this.imageTransitionRender = new ImageTransitionRender();
        // The transition render is wrapped in an OverlayRender, so it sorts at the overlay's rank;
        // the overlay is sized rather than the inner render.
        OverlayRender overlayRender = new OverlayRender();

        overlayRender.addRender(imageTransitionRender);
        overlayRender.setViewPortSize(width, height);
        frameBufferRender.addRender(overlayRender);
    }

    /**
     * Creates the effect render once with the current size and adds it to the frame buffer; later
     * calls return early.
     */
    private void updateEffectRender() {
        if (effectRender != null) {
            return;
        }
        effectRender = new EffectRender();
        effectRender.setViewPortSize(width, height);
        frameBufferRender.addRender(effectRender);
    }

    /**
     * Creates the filter render once with the current size and adds it to the frame buffer; later
     * calls return early.
     */
    private void updateFilterRender() {
        if (filterRender != null) {
            return;
        }
        filterRender = new FilterRender();
        filterRender.setViewPortSize(width, height);
        frameBufferRender.addRender(filterRender);
    }

    /**
     * Creates the sticker render once and adds it to the frame buffer; it is also resized on each
     * frame in updateFrameBuffer.
     */
    private void updateStickerListRender() {
        if (stickerRender != null) {
            return;
        }
        stickerRender = new StickerListRender();
        stickerRender.setViewPortSize(width, height);
        frameBufferRender.addRender(stickerRender);
    }
}
