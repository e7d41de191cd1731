package com.jalnelix.android.lib.media.mediakit.core.source;

/**
 * A source with a sound track; hasAudio tells whether it holds one to play.
 */
public interface AnimationSource {
    String getPath();

    boolean hasAudio();
}
