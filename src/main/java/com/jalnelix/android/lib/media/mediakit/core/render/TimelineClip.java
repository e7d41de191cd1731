package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.source.ImageSource;
import com.jalnelix.android.lib.media.mediakit.core.source.MediaSource;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

/**
 * A class representing a clip's playback interval in the timeline.
 */
public class TimelineClip extends MediaItem {

    /**
     * Clip of source.
     */
    private MediaSource source;

    /**
     * Start frame in source.
     */
    private int startFrame;

    /**
     * End frame in source.
     */
    private int endFrame = -1;

    /**
     * A flag indicates the clip gives video frames or not.
     */
    private boolean videoEnabled = true;

    /**
     * A flag indicates the clip gives audio frames or not.
     */
    private boolean audioEnabled = false;

    /**
     * A flag indicates the clip is infinite duration or not.
     */
    private Boolean cachedInfinite;

    /**
     * Mix volume of the source's audio.
     */
    private float volume = 1;

    /**
     * Create an empty {@link TimelineClip} object.
     */
    public TimelineClip() {
    }


    /**
     * Create a {@link TimelineClip} object with a {@link MediaSource}.
     */
    public TimelineClip(MediaSource source) {
        this.source = source;
    }

    /**
     * Get the {@link MediaSource}.</p>
     */
    public synchronized MediaSource getSource() {
        return source;
    }

    /**
     * Get the audio enabled state of clip.</p>
     */
    public synchronized boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Set the audio enabled state of clip.</p>
     */
    public synchronized void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    /**
     * Get the video enabled state of clip.</p>
     */
    public synchronized boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Get start position of clip.</p>
     */
    public synchronized int getStartFrame() {
        return startFrame;
    }

    /**
     * Get the infinite state of clip.</p>
     */
    public synchronized boolean isInfinite() {
        // When nothing is cached, the value is worked out on each call. Looping or live video and
        // any image source count as infinite. Anything else, including a null source, does not.
        if (cachedInfinite == null) {
            if (source instanceof VideoSource) {
                VideoSource videoSource = (VideoSource) source;
                if (videoSource.isLooping()) {
                    return true;
                }
                if (videoSource.isLiveStream()) {
                    return true;
                }
            } else if (source instanceof ImageSource) {
                return true;
            }
            return false;
        }

        return cachedInfinite;
    }

    /**
     * Get the volume of clip.</p>
     */
    public synchronized float getVolume() {
        return volume;
    }

    /**
     * Gets the number of frames between the clip's start and end frames, clamped to the
     * frame count of the source; 0 unless the source is a {@link VideoSource}.
     *
     * @return the duration of the playback clip.
     */
    public synchronized int getFrameCount() {
        // Example: a 100-frame source with start 20 and end -1 gives 80. An end of 150 is clamped
        // to 100 and also gives 80. A start of 120 gives 0.
        int frames = 0;
        if (source instanceof VideoSource) {
            VideoSource videoSource = (VideoSource) source;
            int minFrames = videoSource.getFrameCount();
            int startFrame = Math.min(this.startFrame, minFrames);
            // An end frame of -1 means play to the end of the source.
            int endFrame = this.endFrame != -1 ? Math.min(this.endFrame, minFrames) : minFrames;
            frames = Math.max(endFrame - startFrame, 0);
        }
        return frames;
    }
}
