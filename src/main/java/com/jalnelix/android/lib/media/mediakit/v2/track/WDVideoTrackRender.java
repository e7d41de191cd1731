/*
 * Composites the video frames of all tracks active at one time into one texture the size of the
 * render. It keeps one texture drawer per input frame, grown or shrunk to match the frame count on
 * every merge. Each drawer is loaded with its frame's texture, size, position and background, and
 * the drawers are stacked in an overlay drawer. The overlay's output texture goes into a single
 * reusable output frame. The overlay and output frame exist only between onRenderPrepare and
 * onEglContextRelease.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.data.WDVideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.texture.BaseTextureDrawer;
import com.jalnelix.android.lib.media.mediakit.v2.texture.OverlayDrawer;
import com.jalnelix.android.lib.media.mediakit.v2.texture.TextureDrawer;

import java.util.ArrayList;
import java.util.List;

public class WDVideoTrackRender extends VideoTrackRender {

    private VideoFrame videoFrame;

    private OverlayDrawer overlayDrawer;

    /**
     * Drawer i is paired with frameList entry i on each merge.
     */
    private List<TextureDrawer> textureDrawerList = new ArrayList<>();



    @Override
    protected void onRenderPrepare() {
        super.onRenderPrepare();

        videoFrame = new WDVideoFrame();
        overlayDrawer = new OverlayDrawer();

    }


    @Override
    protected VideoFrame acquireFrame(long presentationTimeUs) {
        VideoFrame videoFrame = super.acquireFrame(presentationTimeUs);
        if (videoFrame == null) {
            return null;
        }
        return videoFrame;
    }

    @Override
    protected void onEglContextRelease() {
        super.onEglContextRelease();

        overlayDrawer.release();
        textureDrawerList.clear();
        videoFrame = null;
        overlayDrawer = null;
    }

    @Override
    protected void onRenderEnd() {
        //DO NOTHING!!
    }

    @Override
    protected VideoFrame onMergeFrame(long presentationTimeUs, List<VideoFrame> frameList) {

        // A positive size means more drawers than frames, so the surplus is taken from the front,
        // released and detached from the overlay. A negative size means new drawers are appended.
        // E.g. 3 drawers and 1 frame removes 2.
        int size = textureDrawerList.size() - frameList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                TextureDrawer textureRender = textureDrawerList.remove(0);
                textureRender.release();
                overlayDrawer.removeRender(textureRender);
            }
        } else if (size < 0) {
            for (int i = 0; i < -size; i++) {
                textureDrawerList.add(new BaseTextureDrawer());
            }
        }

        if (!textureDrawerList.isEmpty()) {
            // The overlay's drawer list is rebuilt each time so it holds the drawers in the same
            // order as the frames.
            overlayDrawer.clearRender();
            for (TextureDrawer textureDrawer : textureDrawerList) {
                // indexOf gives the drawer's position in the list, which is the index of the frame
                // it draws.
                VideoFrame videoFrame = frameList.get(textureDrawerList.indexOf(textureDrawer));
                textureDrawer.setTextureId(videoFrame.getTextureId());
                textureDrawer.setClipTexture(textureNeedClip());
                textureDrawer.setTextureSize(videoFrame.getTextureWidth(), videoFrame.getTextureHeight());
                textureDrawer.setViewPort(0, 0, getWidth(), getHeight());
                textureDrawer.setBackgroundColor(videoFrame.getBackgroundColor());
                textureDrawer.setPositionCoordinates(videoFrame.getFramePosition());
                overlayDrawer.addRender(textureDrawer);
            }
        }
        // The overlay is drawn even when there are no frames, using the render's size and
        // background.
        overlayDrawer.setViewPort(0, 0, getWidth(), getHeight());
        overlayDrawer.setBackgroundColor(getBackgroundColor());
        int textureId = overlayDrawer.draw();
        // The composed texture is returned in the shared frame, sized to the render and stamped
        // with the requested time.
        videoFrame.setTextureId(textureId);
        videoFrame.setTextureSize(getWidth(), getHeight());
        videoFrame.setPresentationTime(presentationTimeUs);
        videoFrame.setBackgroundColor(getBackgroundColor());
        return videoFrame;
    }
}
