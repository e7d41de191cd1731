package com.jalnelix.android.lib.media.mediakit.codec.frame;

/**
 * The kind of track a frame service works on; getMimeType() is the prefix its mime types share.
 */
public enum FrameType {
    VIDEO("video/"),
    AUDIO("audio/");

    private final String mimeType;

    FrameType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
