package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import com.jalnelix.android.lib.media.mediakit.core.frame.BufferPool;

/**
 * The memory the pipeline keeps pooled between runs.
 */
public class PipelineResources {

    /**
     * Lets go of the pooled buffers once an export ends for good.
     */
    public static void releaseAll() {
        BufferPool.release();
    }
}
