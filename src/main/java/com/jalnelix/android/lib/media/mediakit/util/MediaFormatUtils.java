/*
 * Null-tolerant helpers around MediaFormat: typed getters that fall back to a default, setters and
 * copiers that skip null formats, completeness checks for codec formats, and small audio, crop and
 * bitrate calculations. The getters share one pattern: a null format or missing key returns the
 * default, and a read error is logged through LogUtils and also yields the default. A stored value
 * is returned only if it is positive, non-empty or non-null.
 */
package com.jalnelix.android.lib.media.mediakit.util;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.nio.ByteBuffer;

public class MediaFormatUtils {

    /**
     * The short overloads use defaults of 0, 0L, an empty string and null.
     */
    public static int getInteger(MediaFormat format, String key) {
        return getInteger(format, key, 0);
    }

    public static long getLong(MediaFormat format, String key) {
        return getLongOrDefault(format, key, 0L);
    }

    public static String getString(MediaFormat format, String key) {
        return getStringOrDefault(format, key, "");
    }

    public static ByteBuffer getByteBuffer(MediaFormat format, String key) {
        return getByteBuffer(format, key, null);
    }

    public static int getInteger(MediaFormat format, String key, int defaultValue) {
        if (format == null) {
            return defaultValue;
        }
        int value = 0;
        try {
            if (!format.containsKey(key)) {
                return defaultValue;
            }
            value = format.getInteger(key);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        // Zero and negative stored values also map to the default, so a stored 0 with default 30
        // returns 30; after a read exception value is still 0, so the default is returned.
        return value > 0 ? value : defaultValue;
    }

    public static long getLongOrDefault(MediaFormat format, String key, long defaultValue) {
        if (format == null) {
            return defaultValue;
        }
        long value = 0;
        try {
            if (!format.containsKey(key)) {
                return defaultValue;
            }
            value = format.getLong(key);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        // Same rule as the int getter: only a positive long is returned.
        return value > 0 ? value : defaultValue;
    }

    public static String getStringOrDefault(MediaFormat format, String key, String defaultValue) {
        if (format == null) {
            return defaultValue;
        }
        String value = "";
        try {
            if (!format.containsKey(key)) {
                return defaultValue;
            }
            value = format.getString(key);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        // A stored empty string, or null from getString, also falls back to the default.
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }

    public static ByteBuffer getByteBuffer(MediaFormat format, String key, ByteBuffer defaultValue) {
        if (format == null) {
            return defaultValue;
        }
        ByteBuffer value = null;
        try {
            if (!format.containsKey(key)) {
                return defaultValue;
            }
            value = format.getByteBuffer(key);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return value != null ? value : defaultValue;
    }

    /**
     * Writes only when the key is absent and returns whether it wrote, so an existing value is
     * kept.
     */
    public static boolean setIntIfMissing(MediaFormat format, String key, int value) {
        if (format != null && !TextUtils.isEmpty(key) && !format.containsKey(key)) {
            format.setInteger(key, value);
            return true;
        }
        return false;
    }

    public static boolean isCompleteVideoEncodeFormat(MediaFormat format) {
        if (format == null) {
            return false;
        }
        // Bitrate and colour format are not checked here.
        return format.containsKey(MediaFormat.KEY_MIME)
                && format.containsKey(MediaFormat.KEY_HEIGHT)
                && format.containsKey(MediaFormat.KEY_WIDTH)
                && format.containsKey(MediaFormat.KEY_FRAME_RATE);
    }

    public static boolean isCompleteAudioFormat(MediaFormat format) {
        if (format == null) {
            return false;
        }
        // PCM encoding is not required for an audio format to count as complete.
        return format.containsKey(MediaFormat.KEY_MIME)
                && format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                && format.containsKey(MediaFormat.KEY_SAMPLE_RATE);
    }

    public static int getCropWidth(MediaFormat format) {
        int width = getInteger(format, MediaFormat.KEY_WIDTH);
        // Crop edges are inclusive pixel indices, so left 0 and right 1919 give 1920. Unless both
        // crop keys are present, the KEY_WIDTH value is used, or 0 when that is absent.
        if (format != null && format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
            return 1 + format.getInteger(MediaFormat.KEY_CROP_RIGHT) - format.getInteger(MediaFormat.KEY_CROP_LEFT);
        }
        return width;
    }

    public static int getCropHeight(MediaFormat format) {
        int height = getInteger(format, MediaFormat.KEY_HEIGHT);
        // The same applies to rows: top 0 and bottom 1079 give 1080.
        if (format != null && format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            return 1 + format.getInteger(MediaFormat.KEY_CROP_BOTTOM) - format.getInteger(MediaFormat.KEY_CROP_TOP);
        }
        return height;
    }

    public static int getAudioSampleBit(MediaFormat audioFormat) {
        // A missing encoding reads as 0 and, like every value other than PCM float and PCM 8-bit,
        // maps to 16 bits.
        int encoding = getInteger(audioFormat, MediaFormat.KEY_PCM_ENCODING);
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            return 32;
        } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
            return 8;
        } else {
            return 16;
        }
    }

    public static int getAudioSampleBit(int encoding) {
        if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            return 32;
        } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
            return 8;
        } else {
            return 16;
        }
    }

    public static int getChannelCount(int channelCount) {
        // The argument is a channel mask, not a count: only CHANNEL_IN_STEREO gives 2, and every
        // other mask gives 1.
        if (channelCount == AudioFormat.CHANNEL_IN_STEREO) {
            return 2;
        } else {
            return 1;
        }
    }

    public static int getWidth(MediaFormat format) {
        return getInteger(format, MediaFormat.KEY_WIDTH);
    }

    public static int getHeight(MediaFormat format) {
        return getInteger(format, MediaFormat.KEY_HEIGHT);
    }

    /**
     * A null format or an empty key is a no-op; an existing entry is overwritten.
     */
    public static void setInteger(MediaFormat format, String key, int value) {
        if (format != null && !TextUtils.isEmpty(key)) {
            format.setInteger(key, value);
        }
    }

    public static void setByteBuffer(MediaFormat format, String key, ByteBuffer value) {
        // A null format or empty key skips the write.
        if (format != null && !TextUtils.isEmpty(key)) {
            format.setByteBuffer(key, value);
        }
    }

    /**
     * Copies key from src to dst only when src holds it.
     */
    public static void mayCopyInteger(MediaFormat src, MediaFormat dst, String key) {
        if (src != null && dst != null && src.containsKey(key)) {
            dst.setInteger(key, src.getInteger(key));
        }
    }

    public static void mayCopyString(MediaFormat src, MediaFormat dst, String key) {
        if (src != null && dst != null && src.containsKey(key)) {
            dst.setString(key, src.getString(key));
        }
    }

    public static void mayCopyByteBuffer(MediaFormat src, MediaFormat dst, String key) {
        if (src != null && dst != null && src.containsKey(key)) {
            dst.setByteBuffer(key, src.getByteBuffer(key));
        }
    }

    /**
     * A decoder needs the mime type and the frame size.
     */
    public static boolean isCompleteVideoDecodeFormat(MediaFormat format) {
        if (format == null) {
            return false;
        }
        // Unlike the encode check, frame rate is not required.
        return format.containsKey(MediaFormat.KEY_MIME)
                && format.containsKey(MediaFormat.KEY_HEIGHT)
                && format.containsKey(MediaFormat.KEY_WIDTH);
    }

    /**
     * The YUV 4:2:0 layouts (planar, semi-planar and flexible) are the ones the frame code reads.
     */
    public static boolean isRecognizedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    /**
     * 0.07 bits per pixel of a YUV 4:2:0 frame (1.5 bytes a pixel) at the given rate, at most 3 Mbit/s.
     */
    public static int getSuggestBitrate(int width, int height, int frameRate) {
        // 1280x720 at 30 fps gives 921600 × 30 × 1.5 × 0.07 = 2903040. 1920x1080 at 30 fps gives
        // 6531840, which is capped to 3000000.
        int bitrate = (int) (width * height * frameRate * 1.5 * 0.07);
        return Math.min(bitrate, 3 * 1000 * 1000);
    }
}
