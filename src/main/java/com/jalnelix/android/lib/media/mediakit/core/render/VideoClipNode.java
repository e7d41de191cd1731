/*
 * Fetches the video texture of one timeline clip for VideoChainRenderer. It uses the owner's
 * shared per-source frame renderer and seeks it to the source position for each requested frame.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameRenderer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;

class VideoClipNode extends RenderStep {

    public VideoClipNode(Timeline timeline, TimelineClip clip, VideoChainRenderer renderer) {
        super(timeline, clip, renderer);
    }

    @Override
    protected void onRelease() {
    }

    private TextureFrame renderClipFrame(int frame, FrameRenderer renderer) {
        if (renderer == null || !renderer.isAvailable()) {
            return null;
        }
        int frameCount = ((TimelineClip) this.item).getFrameCount();
        int target = 0;
        // Infinite clips wrap: for example, frameCount 100, startFrame 10 and frame 250 seek to
        // 60, and a frameCount of 0 seeks to 0. Finite clips seek to frame plus startFrame.
        if (((TimelineClip) this.item).isInfinite()) {
            if (frameCount > 0) {
                target = (frame % frameCount) + ((TimelineClip) this.item).getStartFrame();
            }
        } else {
            target = frame + ((TimelineClip) this.item).getStartFrame();
        }
        // Requests a square target twice the longer side of the context, whereas the image
        // sequence node uses the shorter side.
        int size = Math.max(this.context.getWidth(), this.context.getHeight()) * 2;
        renderer.setTargetWidth(size);
        renderer.setTargetHeight(size);
        renderer.seek(target);
        return (TextureFrame) renderer.nextFrame();
    }

    protected TextureFrame getClipFrame(int frame) {
        if (!((TimelineClip) this.item).isVideoEnabled()) {
            return null;
        }
        int frameCount = ((TimelineClip) this.item).getFrameCount();
        // The comparison is strict, so a frame equal to frameCount still renders.
        if (!((TimelineClip) this.item).isInfinite() && frame > frameCount) {
            return null;
        }

        FrameRenderer renderer = ((VideoChainRenderer) this.renderer).getRenderer(((TimelineClip) this.item).getSource());
        return renderClipFrame(frame, renderer);
    }

    @Override
    protected RecyclableFrame createFrame(int position) {
        return getClipFrame(position);
    }
}
