/*
 * Holds the settings of one video decoder: MIME type, width, height, optional csd-0 and csd-1
 * bytes, and an optional output Surface. Instances come only from the nested builder, whose build
 * checks the values before calling the private constructor. The fields are final, and the byte
 * arrays are kept as passed in, not copied.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.text.TextUtils;
import android.view.Surface;

/**
 * 视频编解码器配置
 */
public class VideoConfig extends CodecConfig {
    private final int width;
    private final int height;
    private final byte[] csd0;
    private final byte[] csd1;
    private final Surface surface;

    /**
     * Private, so build is the only way to get an instance and every instance has passed its
     * checks.
     */
    private VideoConfig(String mimeType, int width, int height, byte[] csd0, byte[] csd1, Surface surface) {
        super(mimeType);
        this.width = width;
        this.height = height;
        this.csd0 = csd0;
        this.csd1 = csd1;
        this.surface = surface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getCsd0() {
        return csd0;
    }

    public byte[] getCsd1() {
        return csd1;
    }

    public Surface getSurface() {
        return surface;
    }

    public static final class VideoConfigBuilder {
        /**
         * Builder fields start at 0 and null, so a builder on which setWidth, setHeight or
         * setMimeType was never called fails in build.
         */
        private int width;
        private int height;
        private byte[] csd0;
        private byte[] csd1;
        private Surface surface;
        private String mimeType;

        public VideoConfigBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public VideoConfigBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public VideoConfigBuilder setCsd0(byte[] csd0) {
            this.csd0 = csd0;
            return this;
        }

        public VideoConfigBuilder setCsd1(byte[] csd1) {
            this.csd1 = csd1;
            return this;
        }

        public VideoConfigBuilder setSurface(Surface surface) {
            this.surface = surface;
            return this;
        }

        public VideoConfigBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public VideoConfig build() {
            // The checks run in order: MIME type, width, height, then surface. Width and height
            // must be at least 1, and the surface may be null but must be valid if given; for
            // example, width 0 throws before height is looked at.
            if (TextUtils.isEmpty(mimeType)) {
                throw new IllegalStateException("VideoDecoder mime type is empty");
            }
            if (width <= 0) {
                throw new IllegalStateException("VideoDecoder width is zero");
            }
            if (height <= 0) {
                throw new IllegalStateException("VideoDecoder height is zero");
            }
            if (surface != null && !surface.isValid()) {
                throw new IllegalStateException("VideoDecoder surface is not valid");
            }
            // Each build makes a new config, but configs built from the same builder share the
            // same csd arrays.
            return new VideoConfig(mimeType, width, height, csd0, csd1, surface);
        }
    }
}
