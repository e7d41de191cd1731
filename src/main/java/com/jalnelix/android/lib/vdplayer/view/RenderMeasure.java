package com.jalnelix.android.lib.vdplayer.view;

import android.view.View;

/**
 * Measures a render view from the video size, its sample aspect ratio, rotation and aspect mode.
 */
final class RenderMeasure {

    int videoWidth;
    int videoHeight;
    int videoSarNum;
    int videoSarDen;
    int rotation;
    int aspectRatio;

    /**
     * @return {width, height} for setMeasuredDimension
     */
    int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int h = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth <= 0 || videoHeight <= 0 || aspectRatio != 0) {
            // unknown video size, or fill mode: take all the room given
            return new int[]{w, h};
        }
        float videoRatio = (float) videoWidth / videoHeight;
        if (videoSarNum > 0 && videoSarDen > 0) {
            videoRatio = videoRatio * videoSarNum / videoSarDen;
        }
        if (rotation == 90 || rotation == 270) {
            videoRatio = 1 / videoRatio;
        }
        // fit inside the room given, keeping the video's ratio
        if (w > h * videoRatio) {
            w = (int) (h * videoRatio);
        } else {
            h = (int) (w / videoRatio);
        }
        return new int[]{w, h};
    }
}
