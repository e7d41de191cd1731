/*
 * Produces the audio frame of one timeline clip for OverlayRenderer. The AnimationFrameSource for
 * a source is kept as a tag on the shared OverlayRenderer, keyed by source, so clips that share a
 * source also share one started decoder. onRelease releases it and drops the tag. Each requested
 * frame is mapped to a source position and read by a seek followed by nextFrame.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.AnimationFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.RecyclableFrame;
import com.jalnelix.android.lib.media.mediakit.core.source.AnimationSource;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;

class OverlayNode extends RenderStep {

    public OverlayNode(Timeline timeline, TimelineClip clip, OverlayRenderer renderer) {
        super(timeline, clip, renderer);
    }

    @Override
    protected void onRelease() {
        final MediaSource source = ((TimelineClip) item).getSource();
        // The lookup goes through getOverlayRenderer. So if nothing is cached yet for an
        // AnimationSource with audio, a new source is created, started and then released here.
        final AnimationFrameSource overlayRenderer = getOverlayRenderer(source);
        if (overlayRenderer != null) {
            overlayRenderer.release();
            ((OverlayRenderer)renderer).removeTag(((TimelineClip) item).getSource());
        }
    }

    /**
     * Created lazily and only for an AnimationSource with hasAudio. It is started before being
     * stored. Other sources give null, so the clip yields no frame.
     */
    AnimationFrameSource getOverlayRenderer(MediaSource source) {
        AnimationFrameSource renderer = (AnimationFrameSource) ((OverlayRenderer) this.renderer).getTag(source);
        if (renderer != null) {
            return renderer;
        }
        if (source instanceof AnimationSource) {
            AnimationSource animationSrc = (AnimationSource)source;
            if (animationSrc.hasAudio()) {
                renderer = new AnimationFrameSource(animationSrc, ((OverlayRenderer)this.renderer).getAudioSpec());
                renderer.start();
                ((OverlayRenderer)this.renderer).putTag(source, renderer);
            }
        }
        return renderer;
    }

    private AudioFrame renderOverlayFrame(int frame, AnimationFrameSource renderer) {
        if (renderer == null || !renderer.isAvailable()) {
            return null;
        }
        int frameCount = ((TimelineClip) item).getFrameCount();
        int target = 0;
        // Infinite clips wrap the position: for example, frameCount 100, startFrame 10 and frame
        // 250 seek to 60. With frameCount 0 the seek goes to 0 rather than to startFrame. Finite
        // clips seek to frame plus startFrame.
        if (((TimelineClip) item).isInfinite()) {
            if (frameCount > 0) {
                target = (frame % frameCount) + ((TimelineClip) item).getStartFrame();
            }
        } else {
            target = frame + ((TimelineClip) item).getStartFrame();
        }
        renderer.seek(target);
        return renderer.nextFrame();
    }

    protected AudioFrame getOverlayFrame(int frame) {
        // No frame unless the clip reports isAudioEnabled. A finite clip also gives null past
        // frameCount.
        if (!((TimelineClip) item).isAudioEnabled()) {
            return null;
        }
        int frameCount = ((TimelineClip) item).getFrameCount();
        // The comparison is strict, so a frame equal to frameCount is still rendered.
        if (!((TimelineClip) item).isInfinite() && frame > frameCount) {
            return null;
        }

        AnimationFrameSource renderer = getOverlayRenderer(((TimelineClip) item).getSource());
        return renderOverlayFrame(frame, renderer);
    }

    @Override
    protected RecyclableFrame createFrame(int position) {
        return getOverlayFrame(position);
    }
}
