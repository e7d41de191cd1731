package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

/**
 * A chain stage with an effect shader; ranked after the bitmap stage.
 */
public class EffectFilter extends GpuFilter {
}
