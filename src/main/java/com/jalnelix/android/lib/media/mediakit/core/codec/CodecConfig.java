/*
 * Base for codec settings: it holds only the MIME type, which is set when the object is built and
 * read back unchanged.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

/**
 * 编解码器配置
 */
public abstract class CodecConfig {

    private final String mimeType;

    public CodecConfig(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
