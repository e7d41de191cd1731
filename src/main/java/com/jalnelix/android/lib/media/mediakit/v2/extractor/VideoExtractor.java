/*
 * Extractor for the video track that, once prepared, caches the frame size and rotation from the
 * track format so callers can get the displayed size.
 */
package com.jalnelix.android.lib.media.mediakit.v2.extractor;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.track.Track;

public class VideoExtractor extends BaseExtractor {

    private int width;
    private int height;
    private int rotation;

    public VideoExtractor() {
        super(Track.VIDEO_TYPE);
    }


    @Override
    protected void onPrepare() {
        super.onPrepare();
        width = MediaFormatUtils.getWidth(getMediaFormat());
        height = MediaFormatUtils.getHeight(getMediaFormat());
        rotation = MediaFormatUtils.getInteger(getMediaFormat(),
                MediaFormat.KEY_ROTATION);
    }

    @Override
    public void release() {
        // Zeroes the cached values so they do not outlive the released track.
        super.release();
        width = 0;
        height = 0;
        rotation = 0;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    /**
     * A rotation of 90 or 270 swaps the axes: a 1920x1080 frame with rotation 90 gives rotation
     * width 1080 and rotation height 1920.
     */
    public int getRotationWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getRotationHeight() {
        return rotation % 180 == 0 ? height : width;
    }
}
