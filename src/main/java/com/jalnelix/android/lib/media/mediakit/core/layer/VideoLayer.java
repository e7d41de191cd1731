package com.jalnelix.android.lib.media.mediakit.core.layer;

/**
 * A video file decoded frame by frame; getRotation is the angle its frames are stored at.
 */
public interface VideoLayer extends Layer {
    String getPath();

    int getRotation();
}
