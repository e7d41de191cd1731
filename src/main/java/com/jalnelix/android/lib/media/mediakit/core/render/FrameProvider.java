package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;

/**
 * The renderer a RenderStep draws for: the clip that makes frames of type F.
 */
interface FrameProvider<F extends RecyclableFrame> {
}
