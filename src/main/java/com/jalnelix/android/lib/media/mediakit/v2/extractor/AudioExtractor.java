package com.jalnelix.android.lib.media.mediakit.v2.extractor;

import com.jalnelix.android.lib.media.mediakit.v2.track.Track;

/**
 * Only tracks whose MIME maps to Track.AUDIO_TYPE are selected.
 */
public class AudioExtractor extends BaseExtractor {

    public AudioExtractor() {
        super(Track.AUDIO_TYPE);
    }

}
