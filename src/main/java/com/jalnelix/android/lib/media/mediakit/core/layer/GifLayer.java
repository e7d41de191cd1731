package com.jalnelix.android.lib.media.mediakit.core.layer;

import java.io.File;

/**
 * An animated GIF file; getFrameRate is in frames per second.
 */
public interface GifLayer extends Layer {
    File getFile();

    int getFrameRate();
}
