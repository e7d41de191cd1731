package com.jalnelix.android.lib.media.mediakit.core.source;

import java.io.File;

/**
 * A media file placed on the timeline, known by its path.
 */
public class MediaSource {
    private final String path;

    public MediaSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }
}
