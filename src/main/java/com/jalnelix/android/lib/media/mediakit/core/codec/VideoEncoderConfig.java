/*
 * Holds the immutable settings for a video encoder: MIME type, frame size, frame rate, key-frame
 * interval and bitrate. Builder.build() is the only way to create one and rejects an empty MIME
 * type or a non-positive width, height or frame rate. VideoEncoder reads the values in
 * onMediaConfigure.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.text.TextUtils;

/**
 * 视频编码配置信息
 */
public class VideoEncoderConfig extends CodecConfig{

    //宽度
    private final int width;
    //高度
    private final int height;
    //帧率
    private final int frameRate;
    //关键帧出现间隔
    private final int iFrameInterval;
    //比特率
    private final int bitRate;


    private VideoEncoderConfig(String mimType, int width, int height, int frameRate, int iFrameInterval, int bitRate) {
        super(mimType);
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.bitRate = bitRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public int getBitRate() {
        return bitRate;
    }

    public static final class Builder {
        private int width;
        private int height;
        private int frameRate;
        private int iFrameInterval;
        private int bitRate;
        private String mimeType;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setIFrameInterval(int iFrameInterval) {
            this.iFrameInterval = iFrameInterval;
            return this;
        }

        public Builder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder setMimeType(String mimeType){
            this.mimeType = mimeType;
            return this;
        }

        public VideoEncoderConfig build() {
            // An empty MIME type throws IllegalArgumentException, while the size and frame-rate
            // checks throw IllegalStateException.
            if(TextUtils.isEmpty(mimeType)){
                throw new IllegalArgumentException("VideoEncoder mimeType is Empty");
            }
            if (width <= 0) {
                throw new IllegalStateException("VideoEncoder width is zero");
            }
            if (height <= 0) {
                throw new IllegalStateException("VideoEncoder height is zero");
            }
            // Frame rate must be positive because VideoEncoder sets it as KEY_FRAME_RATE and
            // multiplies by it for the bitrate estimate.
            if (frameRate <= 0) {
                throw new IllegalStateException("VideoEncoder frame rate is zero");
            }
            return new VideoEncoderConfig(mimeType, width, height, frameRate, iFrameInterval, bitRate);
        }
    }
}
