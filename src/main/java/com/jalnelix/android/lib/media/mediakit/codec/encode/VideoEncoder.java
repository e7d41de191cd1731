/*
 * Configures an H.264 ("video/avc") encoder that takes its frames from a surface. Width, height,
 * frame rate and key-frame interval are set before setup. When the FrameCodec asks for its input
 * format, onInputFormat merges these with the values in that format and aligns the size to the
 * codec. It then picks a bit rate, profile, level and bitrate mode and writes the result back into
 * the same format.
 */
package com.jalnelix.android.lib.media.mediakit.codec.encode;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.util.Objects;

public class VideoEncoder extends BaseEncoder {
    private final static String MIME_TYPE_AVC = "video/avc";
    private final static int VALUE_FRAME_RATE = 30;
    private final static int VALUE_I_FRAME_INTERVAL = 1;
    private int width;
    private int height;
    private int frameRate = VALUE_FRAME_RATE;
    private int iFrameInterval = VALUE_I_FRAME_INTERVAL;

    public VideoEncoder() {
        // A bit rate of 0 means none is chosen, so onInputFormat derives one unless the input
        // format carries its own.
        super(FrameType.VIDEO, MIME_TYPE_AVC, 0);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }


    @Override
    public void onInputFormat(FrameCodec frameCodec, MediaFormat inputFormat) {
        int rotation = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_ROTATION);
        // A width or height set on the encoder wins. Otherwise the value comes from the format,
        // swapped when rotation % 180 is not 0, so width 1920, height 1080 and rotation 90 give
        // width 1080 and height 1920.
        int width = this.width > 0 ? this.width : MediaFormatUtils.getInteger(inputFormat, rotation % 180 == 0 ? MediaFormat.KEY_WIDTH : MediaFormat.KEY_HEIGHT);
        int height = this.height > 0 ? this.height : MediaFormatUtils.getInteger(inputFormat, rotation % 180 == 0 ? MediaFormat.KEY_HEIGHT : MediaFormat.KEY_WIDTH);
        int frameRate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_FRAME_RATE,
                this.frameRate);
        //兼容性处理
        width = frameCodec.alignWidth(width);
        // Alignment happens before anything else is derived, so the max input size, suggested bit
        // rate and written size all use the aligned values.
        height = frameCodec.alignHeight(height);
        int bitrate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_BIT_RATE,
                this.bitRate);
        // A bit rate in the format wins over the field; only when the result is 0 or less is one
        // suggested from the aligned size and the frame rate.
        if (bitrate <= 0) {
            bitrate = MediaFormatUtils.getSuggestBitrate(width, height, frameRate);
        }
        int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        // High profile on API 24 and later, Baseline before that; the level is then chosen by the
        // codec for that profile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        }
        inputFormat.setString(MediaFormat.KEY_MIME, mimeType);
        // The max input size is one byte per pixel of the aligned size, e.g. 1280 x 720 gives
        // 921600.
        inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        inputFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
        inputFormat.setInteger(MediaFormat.KEY_LEVEL, frameCodec.getSuggestAvcLevel(profile));
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        inputFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        // Rotation is reset to 0 because the width and height written above are already in output
        // orientation.
        inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.CodecCapabilities capabilities = frameCodec.getCodecCapabilities();
            if (capabilities != null) {
                MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                if (encoderCapabilities != null) {
                    // Prefers VBR, then CBR, then CQ among the modes the encoder reports; if it
                    // reports none, no mode key is written.
                    if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                        inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                        inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                        inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                    }
                }
            }
        }

        // On this one device model the mode is set to VBR whatever the capability check chose.
        if (Objects.equals(Build.MODEL, "EVA-AL10")) {
            inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }


        // Surface color format means input frames arrive through the codec's input Surface rather
        // than through byte buffers.
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }
}
