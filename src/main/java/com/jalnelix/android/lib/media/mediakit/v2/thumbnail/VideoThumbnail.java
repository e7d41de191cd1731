/*
 * Contract for extracting thumbnails from one or more video files: configure the count, size or
 * explicit times and the sources, register listeners, then start; each extracted frame reaches the
 * listeners with its index and presentation time.
 */
package com.jalnelix.android.lib.media.mediakit.v2.thumbnail;

import android.graphics.Bitmap;

import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;

import java.util.List;

public interface VideoThumbnail {
    void setThumbnailCount(int count);

    void setThumbnailHeight(int thumbnailHeight);

    void setThumbnailWidth(int thumbnailWidth);

    void addThumbnailListener(OnThumbnailListener thumbnailListener);

    void removeThumbnailListener(OnThumbnailListener thumbnailListener);

    void setThumbnailTime(List<Long> thumbnailTime);

    void setThumbnailTime(long time);

    void setPath(String path);

    void setPaths(List<String> path);

    void removeVideoTrack(VideoTrack videoTrack);

    void start();

    void stop();

    interface OnThumbnailListener {
        void onThumbnail(int thumbnailIndex, long presentationTime, Bitmap thumbnail);
    }
}
