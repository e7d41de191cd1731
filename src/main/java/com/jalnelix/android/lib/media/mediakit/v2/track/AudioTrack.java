/*
 * Base for audio tracks: fixes the track type to audio, and subclasses supply their media format
 * and a volume setting.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;

public abstract class AudioTrack extends BaseTrack<AudioTrackRender, AudioFrame, AudioFrameTransform> {
    public AudioTrack() {
        super(Track.AUDIO_TYPE);
    }

    public abstract MediaFormat getTrackFormat();

    public abstract void setVolume(float volume);
}
