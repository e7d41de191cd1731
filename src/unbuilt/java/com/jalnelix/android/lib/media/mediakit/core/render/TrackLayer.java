/*
 * Describes one track in a layer stack: its source, an optional trimmed time range, which of video
 * and audio are enabled, the audio volume and a repeat flag. All state sits behind synchronized
 * accessors. The repeat flag falls back to a guess based on the source type when it is unset. The
 * duration comes from trimming a media source's length.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.source.BitmapSource;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;
import com.jalnelix.android.lib.media.mediakit.core.source.Source;

/**
 * 表示轨道的Layer
 */
public class TrackLayer extends Layer {

    private Source source;

    private int sourceStartTimeMs;
    /**
     * -1 means "to the end of the media"; getSourceDurationMs checks for exactly this value.
     */
    private int sourceEndTimeMs = -1;

    private boolean videoTrackEnable = true;
    /**
     * Only video is enabled by default.
     */
    private boolean audioTrackEnable = false;

    private float audioVolume = 1;

    /**
     * Null means not set explicitly, so isRepeat infers a value from the source.
     */
    private Boolean repeat;

    public TrackLayer() {
    }

    public TrackLayer(Source source) {
        this.source = source;
    }

    public synchronized Source getSource() {
        return source;
    }

    public synchronized void setSource(Source source) {
        this.source = source;
    }

    public synchronized boolean isAudioTrackEnable() {
        return audioTrackEnable;
    }

    public synchronized void setAudioTrackEnable(boolean audioTrackEnable) {
        this.audioTrackEnable = audioTrackEnable;
    }

    public synchronized boolean isVideoTrackEnable() {
        return videoTrackEnable;
    }

    public synchronized void setVideoTrackEnable(boolean videoTrackEnable) {
        this.videoTrackEnable = videoTrackEnable;
    }

    public synchronized int getSourceStartTimeMs() {
        return sourceStartTimeMs;
    }

    public synchronized void setSourceStartTimeMs(int sourceStartTimeMs) {
        // Negative starts are ignored and leave the old value in place.
        if (sourceStartTimeMs < 0) return;
        this.sourceStartTimeMs = sourceStartTimeMs;
    }

    public synchronized int getSourceEndTimeMs() {
        return sourceEndTimeMs;
    }

    public synchronized void setSourceEndTimeMs(int sourceEndTimeMs) {
        // Negative values are ignored, so once an end time is set, -1 ("to the end") cannot be
        // restored through this setter.
        if (sourceEndTimeMs < 0) return;
        this.sourceEndTimeMs = sourceEndTimeMs;
    }

    /**
     * An explicit setting always wins. Otherwise it is true for a MediaSource that has an image or
     * gif and for any BitmapSource, and false for everything else, including a null source.
     */
    public synchronized boolean isRepeat() {
        if (repeat != null) return repeat;
        if (source instanceof MediaSource) {
            MediaSource mediaSource = (MediaSource) source;
            if (mediaSource.hasImage()) {
                return true;
            } else if (mediaSource.hasGif()) {
                return true;
            }
        } else if (source instanceof BitmapSource) {
            return true;
        }
        return false;
    }

    public synchronized void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public synchronized void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    public synchronized float getAudioVolume() {
        return audioVolume;
    }

    /**
     * Both bounds are clamped to the media length and a reversed range gives 0. For 10000 ms
     * media: start 2000 with end -1 gives 8000; start 12000 clamps to 10000 and gives 0; start
     * 2000 with end 1000 gives max(-1000, 0) = 0. Sources that are not a MediaSource report 0.
     */
    public synchronized int getSourceDurationMs() {
        if (source instanceof MediaSource) {
            MediaSource mediaSource = (MediaSource) source;
            int mediaDurationMs = mediaSource.getDurationMs();
            int startTimeMs = Math.min(sourceStartTimeMs, mediaDurationMs);
            int endTimeMs;
            if (sourceEndTimeMs == -1) {
                endTimeMs = mediaDurationMs;
            } else {
                endTimeMs = Math.min(sourceEndTimeMs, mediaDurationMs);
            }
            return Math.max(endTimeMs - startTimeMs, 0);
        }
        return 0;
    }
}
