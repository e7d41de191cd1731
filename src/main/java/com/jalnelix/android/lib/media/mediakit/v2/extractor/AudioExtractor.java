package com.jalnelix.android.lib.media.mediakit.v2.extractor;

/**
 * Only tracks whose MIME maps to track type 1 are selected.
 */
public class AudioExtractor extends BaseExtractor {

    public AudioExtractor() {
        super(1);
    }

}
