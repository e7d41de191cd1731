/*
 * Opens a media file with an Android MediaExtractor and reads the first video track's rotation,
 * width and height. setPath must be called before the getters, because it sets the data source and
 * then scans the tracks; until then the sizes read 0. The getters swap width and height when the
 * track is rotated by 90 or 270 degrees, so they give the displayed size. release frees the
 * extractor, which is not reusable afterwards.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

/**
 * 提取视频信息
 */
class VideoInfoRetriever {
    public MediaExtractor mediaExtractor;
    private int rotation = 0;

    private int width = 0;
    private int height = 0;
    private MediaFormat mediaFormat;

    public void setPath(String path) {
        MediaExtractorUtils.setDataSource(mediaExtractor, path);
        prepare();
    }

    public VideoInfoRetriever() {
        mediaExtractor = new MediaExtractor();
    }

    private void prepare() {
        for (int trackIndex = 0; trackIndex < mediaExtractor.getTrackCount(); trackIndex++) {
            MediaFormat trackMediaFormat = mediaExtractor.getTrackFormat(trackIndex);
            if (trackMediaFormat != null) {
                String mime = trackMediaFormat.getString(MediaFormat.KEY_MIME);
                // Any MIME type containing "video" matches, such as video/avc; the first match
                // wins and later video tracks are ignored.
                if (mime.contains("video")) {
                    mediaFormat = trackMediaFormat;
                    break;
                }
            }
        }
        if (mediaFormat != null) {
            rotation = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_ROTATION);
            width = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_WIDTH);
            height = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_HEIGHT);
        }
    }

    public int getVideoWidth() {
        // Example: a 1920x1080 track with rotation 90 gives 90 % 180 = 90, so the width reads 1080
        // and the height 1920.
        return rotation % 180 == 0 ? width : height;
    }

    public int getVideoHeight() {
        return rotation % 180 == 0 ? height : width;
    }

    public void release() {
        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
    }
}
