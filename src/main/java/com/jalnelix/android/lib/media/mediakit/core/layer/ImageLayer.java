package com.jalnelix.android.lib.media.mediakit.core.layer;

/**
 * A still image decoded from a file.
 */
public interface ImageLayer extends Layer {
    String getPath();
}
