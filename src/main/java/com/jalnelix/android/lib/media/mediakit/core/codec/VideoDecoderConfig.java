/*
 * Holds the immutable settings for a video decoder: MIME type, frame size, optional codec-specific
 * data and an optional output Surface. Instances come only from Builder.build(), which rejects an
 * empty MIME type, a non-positive width or height, and a Surface that is not valid. VideoDecoder
 * reads the values in onMediaConfigure.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.text.TextUtils;
import android.view.Surface;

/**
 * 视频解码配置信息
 */
public class VideoDecoderConfig extends CodecConfig{

    //视频宽度
    private final int width;
    //高度
    private final int height;
    //csd-0
    private final byte[] csd0Array;
    //csd-1
    private final byte[] csd1Array;
    //解码输出Surface
    private final Surface surface;

    private VideoDecoderConfig(String mimType, int width, int height,
                               byte[] csd0Array, byte[] csd1Array, Surface surface) {
        super(mimType);
        this.width = width;
        this.height = height;
        this.csd0Array = csd0Array;
        this.csd1Array = csd1Array;
        this.surface = surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getCsd0Array() {
        return csd0Array;
    }

    public byte[] getCsd1Array() {
        return csd1Array;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Builder
     */
    public static final class Builder {
        private int width;
        private int height;
        private byte[] csd0Array;
        private byte[] csd1Array;
        private Surface surface;
        private String mimeType;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setCsd0Array(byte[] csd0Array) {
            this.csd0Array = csd0Array;
            return this;
        }

        public Builder setCsd1Array(byte[] csd1Array) {
            this.csd1Array = csd1Array;
            return this;
        }

        public Builder setSurface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public Builder setMimeType(String mimeType){
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Fields left unset keep Java defaults, so an unset width or height is 0 and fails here,
         * while the csd arrays and the surface may stay null.
         */
        public VideoDecoderConfig build() {
            if (TextUtils.isEmpty(mimeType)) {
                throw new IllegalStateException("VideoDecoder mime type is empty");
            }
            if (width <= 0) {
                throw new IllegalStateException("VideoDecoder width is zero");
            }
            if (height <= 0) {
                throw new IllegalStateException("VideoDecoder height is zero");
            }

            // Only a supplied Surface is checked; a null one passes.
            if (surface != null && !surface.isValid()) {
                throw new IllegalStateException("VideoDecoder surface is not valid");
            }

            return new VideoDecoderConfig(mimeType, width, height, csd0Array, csd1Array, surface);
        }
    }
}
