/*
 * Supplies the frame of an image sequence for a timeline position. It works out which image of the
 * Sequence is shown, then pulls that image's texture from the owning VideoChainRenderer's
 * per-source frame renderer cache.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameRenderer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.layer.Layer;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;

class ImageSequenceNode extends RenderStep {

    public ImageSequenceNode(Timeline timeline, Sequence item,
            VideoChainRenderer renderer) {
        super(timeline, item, renderer);
    }

    @Override
    protected void onRelease() {
    }

    protected TextureFrame getImageFrame(int frame) {
        int count = ((Sequence) this.item).getCount();
        if (count <= 0) {
            return null;
        }
        // Each image holds for getItemDuration frames. For example, duration 5 and frame 23 give
        // index 4: with 4 images, looping wraps that to 0, and otherwise it fails the range check
        // below and yields null.
        int imgIndex = frame / ((Sequence) this.item).getItemDuration();
        if (((Sequence) this.item).isLooping()) {
            imgIndex = imgIndex % count;
        }
        if (imgIndex < 0 || imgIndex >= count) {
            return null;
        }
        Layer imageSource = ((Sequence) this.item).getItem(imgIndex);
        FrameRenderer renderer = ((VideoChainRenderer) this.renderer).getRenderer((MediaSource) imageSource);
        if (renderer == null || !renderer.isAvailable()) {
            return null;
        }
        // Asks for a square target twice the shorter side of the context and always seeks to 0, so
        // each image gives its first frame.
        int size = Math.min(this.context.getWidth(), this.context.getHeight()) * 2;
        renderer.setTargetWidth(size);
        renderer.setTargetHeight(size);
        renderer.seek(0);
        return (TextureFrame) renderer.nextFrame();
    }

    @Override
    protected RecyclableFrame createFrame(int position) {
        return getImageFrame(position);
    }
}
