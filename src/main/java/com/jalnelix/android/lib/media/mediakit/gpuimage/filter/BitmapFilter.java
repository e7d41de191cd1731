package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

/**
 * A chain stage that draws a bitmap over the frame; ranked after the texture blend.
 */
public class BitmapFilter extends GpuFilter {
}
