/*
 * Abstract audio track that fixes the BaseTrack media type to TRACK_AUDIO; subclasses supply
 * frames, duration and release.
 */
package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.AudioFrame;

/**
 * 音频轨道
 *
 * @see Track
 */
public abstract class AudioTrack2 extends BaseTrack<AudioTrackRender, AudioFrame, TrackTransform> {

    public AudioTrack2() {
        super(TRACK_AUDIO);
    }
}
