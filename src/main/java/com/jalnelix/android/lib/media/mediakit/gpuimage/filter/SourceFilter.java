package com.jalnelix.android.lib.media.mediakit.gpuimage.filter;

/**
 * The first stage of a filter chain: draws the source texture as it is.
 */
public class SourceFilter extends GpuFilter {
    /**
     * Uniforms every filter's program is given by GpuFilter.
     */
    public static final String[] UNIFORM_NAMES = {"inputImageTexture", "transformMatrix"};
}
