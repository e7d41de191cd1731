/*
 * Computes, for a given playback time, the shader effects each layer in the tree should be drawn
 * with, and stores them in one VideoEffectLoader per layer for the renderers to read. loadEffect
 * walks down from the root layer and turns the time into each layer's local timeline. For each
 * layer it resets that layer's loader, fills in the layer's default transform and blend, then adds
 * the user VideoEffects active at that moment. After a MainLayer's children are loaded, their
 * loaders are patched with any active transition. Scratch objects and a pool of
 * SpecialShaderEffect instances are fields reused on every call.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 视频特效渲染
 */
class VideoEffectManager {
    /**
     * Loader per layer, created lazily by getVideoEffectLoader and kept across frames so its
     * objects are reused; release empties it.
     */
    private final Map<Layer, VideoEffectLoader> videoLayerLoaderMap = new HashMap<>();

    /**
     * Scratch target that the evaluator writes a tweened transform into before the values are
     * copied onto a loader's own transform.
     */
    private final TransformShaderEffect tempTransformEffect = new TransformShaderEffect();
    /**
     * Pool of SpecialShaderEffect instances taken back from loaders' render lists at the start of
     * each layer's load and handed out again when a special effect is active, so a new one is
     * allocated only when the pool is empty.
     */
    private final LinkedList<SpecialShaderEffect> specialShaderEffectCacheList = new LinkedList<>();
    private final RootLayer rootLayer;
    private final TransformShaderEffectEvaluator transformEvaluator = new TransformShaderEffectEvaluator();
    private final SpecialShaderEffectEvaluator specialShaderEffectEvaluator = new SpecialShaderEffectEvaluator();

    /**
     * Working lists for loadTransitionEffect, cleared at both the start and the end of each call.
     */
    private final List<Layer> transitionLayerList = new ArrayList<>();
    private final List<MainLayer.TransitionEffect> transitionEffectList = new ArrayList<>();
    /**
     * Single instances reconfigured by every loadTransitionEffect call and attached to whichever
     * layer's loader receives the transition.
     */
    private final BlendShaderEffect transitionBlendShaderEffect = new BlendShaderEffect();
    private final ShaderEffect transitionShaderEffect = new ShaderEffect();


    /**
     * Guards only release itself against running twice.
     */
    private boolean release;

    public VideoEffectManager(RootLayer rootLayer) {
        this.rootLayer = rootLayer;
    }

    public void loadEffect(int timeMs) {
        loadEffect(timeMs, rootLayer);
    }

    private void loadEffect(int timeMs, Layer layer) {
        VideoEffectLoader videoEffectLoader = getVideoEffectLoader(layer);

        // Return last frame's special effects to the pool before the list is cleared; otherwise
        // those instances would be dropped and reallocated every frame.
        for (ShaderEffect shaderEffect : videoEffectLoader.shaderEffectList) {
            if (shaderEffect instanceof SpecialShaderEffect) {
                specialShaderEffectCacheList.add(((SpecialShaderEffect) shaderEffect));
            }
        }
        videoEffectLoader.shaderEffectList.clear();
        videoEffectLoader.postShaderEffectList.clear();

        // Layer-local time, since timeMs is on the parent's timeline: parent time 3000 with a
        // layer starting at 1000 gives 2000, which is then compared against the effects' start and
        // end times.
        int currentTimeMs = timeMs - layer.getStartTimeMs();
        /**
         * 加载默认特效
         */
        loadDefaultTransformEffect(currentTimeMs, layer, videoEffectLoader);
        // Defaults are loaded first so any active user effect below can overwrite the transform or
        // replace the blend.
        loadDefaultBlendEffect(currentTimeMs, layer, videoEffectLoader);
        /**
         * 加载用户自定义ShaderEffect
         */
        for (int i = 0; i < layer.getVideoEffectSize(); i++) {
            VideoEffect effect = layer.getVideoEffectIndex(i);
            int effectStartTimeMs = effect.getStartTimeMs();
            int effectEndTimeMs;
            // An end time of -1 means the effect lasts to the layer's measured end, e.g. start 500
            // on a layer measured at 4000 gives duration 3500; an end before the start clamps the
            // duration to 0.
            if (effect.getEndTimeMs() != -1) {
                effectEndTimeMs = effect.getEndTimeMs();
            } else {
                effectEndTimeMs = layer.getMeasureDurationMs();
            }
            effect.setDurationTimeMs(Math.max(effectEndTimeMs - effectStartTimeMs, 0));

            // Both bounds are inclusive, so an effect is still applied at its exact end time.
            if (currentTimeMs >= effectStartTimeMs && currentTimeMs <= effectEndTimeMs) {
                // 在当前时间范围内
                int effectTimeMs = currentTimeMs - effectStartTimeMs;
                int effectDurationMs = effect.getDurationTimeMs();
                ShaderEffect startEffect = effect.getStartEffect();
                effect.getEndEffect();
                if (startEffect != null) {
                    // Dispatch on the start effect's type: transform and blend fill the loader's
                    // single slots, post effects go to the off-screen list, and special and other
                    // effects are appended to the render list.
                    if (startEffect instanceof TransformShaderEffect) {
                        TransformShaderEffect transformEffect = videoEffectLoader.transformEffect;
                        //计算当前补间效果
                        ShaderEffectEvaluator effectEvaluator = effect.getEffectEvaluator();
                        if (effectEvaluator == null) {
                            effectEvaluator = transformEvaluator;
                        }
                        // The effect's own evaluator takes precedence over the default one; it
                        // gets the layer-local time and the whole VideoEffect and writes into the
                        // scratch transform.
                        effectEvaluator.evaluate(currentTimeMs, effect, tempTransformEffect);
                        // Every property is copied over, so when several transform effects are
                        // active the last one in list order wins.
                        mixTransformShaderEffect(transformEffect, tempTransformEffect);
                        videoEffectLoader.setEffectTimeMs(transformEffect, effectTimeMs);
                        videoEffectLoader.setDurationMs(transformEffect, effectDurationMs);


                        // A value of -1 means unset; fall back to the layer's own scale and mirror
                        // type.
                        if (transformEffect.getScaleType() == -1) {
                            transformEffect.setScaleType(layer.getScaleType());
                        }

                        if (transformEffect.getMirrorType() == -1) {
                            transformEffect.setMirrorType(layer.getMirrorType());
                        }

                    } else if (startEffect instanceof BlendShaderEffect) {
                        // Replaces the layer's default blend; the last active blend effect in list
                        // order wins.
                        videoEffectLoader.blendEffect = ((BlendShaderEffect) startEffect);
                        videoEffectLoader.setEffectTimeMs(startEffect, effectTimeMs);
                        videoEffectLoader.setDurationMs(startEffect, effectDurationMs);
                    } else if (startEffect instanceof PostShaderEffect) {
                        videoEffectLoader.postShaderEffectList.add((PostShaderEffect) startEffect);
                        videoEffectLoader.setEffectTimeMs(startEffect, effectTimeMs);
                        videoEffectLoader.setDurationMs(startEffect, effectDurationMs);
                    } else if (startEffect instanceof SpecialShaderEffect) {
                        // A pooled instance receives the evaluated values, so the output is
                        // written into a per-frame object rather than into the VideoEffect's start
                        // effect.
                        SpecialShaderEffect specialShaderEffect = specialShaderEffectCacheList.poll();
                        if (specialShaderEffect == null) {
                            specialShaderEffect = new SpecialShaderEffect();
                        }
                        ShaderEffectEvaluator effectEvaluator = effect.getEffectEvaluator();
                        if (effectEvaluator == null) {
                            effectEvaluator = specialShaderEffectEvaluator;
                        }
                        effectEvaluator.evaluate(currentTimeMs, effect, specialShaderEffect);
                        videoEffectLoader.shaderEffectList.add(specialShaderEffect);
                        videoEffectLoader.setEffectTimeMs(specialShaderEffect, effectTimeMs);
                        videoEffectLoader.setDurationMs(specialShaderEffect, effectDurationMs);
                    } else {
                        // Other effects are added as given, as the same instance the VideoEffect
                        // holds.
                        videoEffectLoader.shaderEffectList.add(startEffect);
                        videoEffectLoader.setEffectTimeMs(startEffect, effectTimeMs);
                        videoEffectLoader.setDurationMs(startEffect, effectDurationMs);
                    }
                }

            }
        }

        // Children are loaded before the transition step because loading a child clears its
        // loader, which would drop a transition applied earlier.
        if (layer instanceof LayerGroup) {
            LayerGroup group = (LayerGroup) layer;
            int size = group.getLayerSize();
            for (int i = 0; i < size; i++) {
                Layer childLayer = group.getLayer(i);
                // Children's start times are relative to the group, so the group's start is
                // subtracted here and each child's own start inside its call.
                loadEffect(timeMs - group.getStartTimeMs(), childLayer);
            }
            if (group instanceof MainLayer) {
                loadTransitionEffect(timeMs - group.getStartTimeMs(), ((MainLayer) group));
            }
        }
    }

    /**
     * timeMs is relative to this MainLayer, the same timeline its children's start times use.
     */
    private void loadTransitionEffect(int timeMs, MainLayer mainLayer) {
        transitionLayerList.clear();
        transitionEffectList.clear();
        int size = mainLayer.getLayerSize();
        for (int i = 0; i < size; i++) {
            Layer childLayer = mainLayer.getLayer(i);
            for (MainLayer.TransitionEffect transitionEffect : mainLayer.transitionEffectList) {
                int transitionStartMs = transitionEffect.getStartTimeMs();
                int transitionEndMs = transitionEffect.getEntTimeMs();
                int currentLayerStartMs = childLayer.getStartTimeMs();
                int currentLayerEndMs = childLayer.getStartTimeMs() + childLayer.getMeasureDurationMs();

                // A transition matches when timeMs lies within its inclusive range and its start
                // falls within the child's span; e.g. children spanning 0–5000 and 4000–9000 with
                // a transition at 4000–5000 both match at time 4500.
                if (transitionStartMs <= timeMs && timeMs <= transitionEndMs && currentLayerStartMs <= transitionStartMs && transitionStartMs <= currentLayerEndMs) {
                    if (!transitionLayerList.contains(childLayer)) {
                        transitionLayerList.add(childLayer);
                    }
                    if (!transitionEffectList.contains(transitionEffect)) {
                        transitionEffectList.add(transitionEffect);
                    }
                }
            }
        }

        // On a match, the last collected transition is used and only the first collected layer's
        // loader is changed; time and duration are relative to the transition, giving 500 and 1000
        // in the example above.
        if (transitionEffectList.size() >= 1 && transitionLayerList.size() >= 1) {
            MainLayer.TransitionEffect textEffect = transitionEffectList.get(transitionEffectList.size() - 1);
            Layer layer = transitionLayerList.get(0);
            VideoEffectLoader loader = getVideoEffectLoader(layer);
            // With exactly one matching layer, the transition's shader is appended to that layer's
            // render list, taking inline code when it is present and the file path otherwise.
            if (transitionLayerList.size() == 1) {
                //仅有一个layer有切换效果，可以使用ShaderEffect
                if (!TextUtils.isEmpty(textEffect.getVertexShaderCode())) {
                    transitionShaderEffect.setVertexShaderCode(textEffect.getVertexShaderCode());
                } else {
                    transitionShaderEffect.setVertexShaderPath(textEffect.getVertexShaderPath());
                }

                if (!TextUtils.isEmpty(textEffect.getFragmentShaderCode())) {
                    transitionShaderEffect.setFragmentShaderCode(textEffect.getFragmentShaderCode());
                } else {
                    transitionShaderEffect.setFragmentShaderPath(textEffect.getFragmentShaderPath());
                }

                loader.shaderEffectList.add(transitionShaderEffect);
                loader.setEffectTimeMs(transitionShaderEffect, timeMs - textEffect.getStartTimeMs());
                loader.setDurationMs(transitionShaderEffect, textEffect.getEntTimeMs() - textEffect.getStartTimeMs());
            }

            // With two or more layers, the layer's current blend shaders become the front pass and
            // the transition's shaders the behind pass of one BlendShaderEffect, which then
            // replaces the loader's blend.
            if (transitionLayerList.size() >= 2) {
                //两个或多个layer有切换效果，使用BlendShaderEffect
                transitionBlendShaderEffect.setBlendBehind(true);

                //当前渲染的front shader
                BlendShaderEffect originalEffect = loader.blendEffect;
                //front
                if (!TextUtils.isEmpty(originalEffect.getVertexShaderCode())) {
                    transitionBlendShaderEffect.setVertexShaderCode(originalEffect.getVertexShaderCode());
                } else {
                    transitionBlendShaderEffect.setVertexShaderPath(originalEffect.getVertexShaderPath());
                }

                if (!TextUtils.isEmpty(originalEffect.getFragmentShaderCode())) {
                    transitionBlendShaderEffect.setFragmentShaderCode(originalEffect.getFragmentShaderCode());
                } else {
                    transitionBlendShaderEffect.setFragmentShaderPath(originalEffect.getFragmentShaderPath());
                }
                //back
                if (!TextUtils.isEmpty(textEffect.getVertexShaderCode())) {
                    transitionBlendShaderEffect.setBlendBehindVertexShaderCode(textEffect.getVertexShaderCode());
                } else {
                    transitionBlendShaderEffect.setBlendBehindVertexShaderPath(textEffect.getVertexShaderPath());
                }

                if (!TextUtils.isEmpty(textEffect.getFragmentShaderCode())) {
                    transitionBlendShaderEffect.setBlendBehindFragmentShaderCode(textEffect.getFragmentShaderCode());
                } else {
                    transitionBlendShaderEffect.setBlendBehindFragmentShaderPath(textEffect.getFragmentShaderPath());
                }

                loader.blendEffect = transitionBlendShaderEffect;
                loader.setEffectTimeMs(transitionBlendShaderEffect, timeMs - textEffect.getStartTimeMs());
                loader.setDurationMs(transitionBlendShaderEffect, textEffect.getEntTimeMs() - textEffect.getStartTimeMs());
            }
        }
        // Cleared again so the lists hold no layers or transitions between calls.
        transitionLayerList.clear();
        transitionEffectList.clear();
    }

    /**
     * @param transformEffect Layer目标属性
     * @param sourceEffect    Layer补间属性
     */
    private void mixTransformShaderEffect(TransformShaderEffect transformEffect, TransformShaderEffect sourceEffect) {
        // Overwrites every property of the target with the tweened values rather than combining
        // them, including scale and mirror type, which the caller patches afterwards when they are
        // -1.
        transformEffect.setOpacity(sourceEffect.getOpacity());
        transformEffect.setParentOffsetX(sourceEffect.getParentOffsetX());
        transformEffect.setParentOffsetY(sourceEffect.getParentOffsetY());
        transformEffect.setParentOffsetZ(sourceEffect.getParentOffsetZ());
        transformEffect.setScaleX(sourceEffect.getScaleX());
        transformEffect.setScaleY(sourceEffect.getScaleY());
        transformEffect.setScaleZ(sourceEffect.getScaleZ());
        transformEffect.setRotateX(sourceEffect.getRotateX());
        transformEffect.setRotateY(sourceEffect.getRotateY());
        transformEffect.setRotateZ(sourceEffect.getRotateZ());
        transformEffect.setScaleType(sourceEffect.getScaleType());
        transformEffect.setMirrorType(sourceEffect.getMirrorType());
    }

    /**
     * 加载layer基础属性Effect
     */
    private void loadDefaultTransformEffect(int currentTimeMs, Layer layer, VideoEffectLoader videoEffectLoader) {
        TransformShaderEffect transformEffect = videoEffectLoader.transformEffect;
        // The layer's transform is passed as both endpoints at fraction 0, so no tween applies and
        // the loader's own instance receives the layer's base values.
        transformEvaluator.onEvaluate(0f, layer.transformEffect, layer.transformEffect, transformEffect);
        videoEffectLoader.setEffectTimeMs(transformEffect, currentTimeMs);
        videoEffectLoader.setDurationMs(transformEffect, layer.getMeasureDurationMs());
    }

    /**
     * 加载默认Blend属性
     */
    private void loadDefaultBlendEffect(int currentTimeMs, Layer layer, VideoEffectLoader videoEffectLoader) {
        // The loader refers to the layer's own blend object, not a copy; the transition step may
        // later replace this reference for the frame.
        videoEffectLoader.blendEffect = layer.blendEffect;
        videoEffectLoader.setEffectTimeMs(videoEffectLoader.blendEffect, currentTimeMs);
        videoEffectLoader.setDurationMs(videoEffectLoader.blendEffect, layer.getMeasureDurationMs());
    }

    /**
     * Returns null for a null layer; otherwise returns the cached loader, creating and caching one
     * on first use.
     */
    public VideoEffectLoader getVideoEffectLoader(Layer layer) {
        if (layer == null) {
            return null;
        }
        VideoEffectLoader videoEffectLoader = videoLayerLoaderMap.get(layer);
        if (videoEffectLoader != null) {
            return videoEffectLoader;
        }
        videoEffectLoader = new VideoEffectLoader(layer);
        videoLayerLoaderMap.put(layer, videoEffectLoader);
        return videoEffectLoader;
    }

    /**
     * Only the map is cleared; a later getVideoEffectLoader or loadEffect call creates fresh
     * loaders.
     */
    public void release() {
        if (release) {
            return;
        }
        release = true;
        videoLayerLoaderMap.clear();
    }

    /**
     * 加载单个Layer的Effect
     */
    static class VideoEffectLoader {
        //补间属性Effect
        TransformShaderEffect transformEffect = new TransformShaderEffect();
        //混合属性Effect
        BlendShaderEffect blendEffect;
        //渲染时的ShaderEffect
        List<ShaderEffect> shaderEffectList = new ArrayList<>();
        //离屏渲染的ShaderEffect
        List<PostShaderEffect> postShaderEffectList = new ArrayList<>();
        //每个ShaderEffect对应的渲染时间
        Map<ShaderEffect, Integer> effectTimeMap = new HashMap<>();
        //每个ShaderEffect对应的渲染时长
        Map<ShaderEffect, Integer> effectDurationMap = new HashMap<>();
        Layer layer;

        public VideoEffectLoader(Layer layer) {
            this.layer = layer;
        }

        public Layer getLayer() {
            return layer;
        }

        /**
         * The time and duration maps are keyed by effect instance and are overwritten each frame,
         * not cleared.
         */
        public void setEffectTimeMs(ShaderEffect shaderEffect, int timeMs) {
            effectTimeMap.put(shaderEffect, timeMs);
        }

        public void setDurationMs(ShaderEffect shaderEffect, int durationMs) {
            effectDurationMap.put(shaderEffect, durationMs);
        }

        /**
         * Returns 0 for an effect that was never given a time; getDurationMs does the same for
         * durations.
         */
        public int getEffectTimeMs(ShaderEffect shaderEffect) {
            Integer time = effectTimeMap.get(shaderEffect);
            if (time == null) {
                return 0;
            } else {
                return time;
            }
        }

        public int getDurationMs(ShaderEffect shaderEffect) {
            Integer duration = effectDurationMap.get(shaderEffect);
            if (duration == null) {
                return 0;
            } else {
                return duration;
            }
        }
    }
}
