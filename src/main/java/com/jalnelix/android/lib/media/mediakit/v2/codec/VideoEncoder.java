/*
 * Configures a MediaCodec video encoder whose frames arrive through an input Surface, filling in
 * any missing format values before configuring. onCodecConfigure reads the caller's inputFormat,
 * aligns and checks the frame size, and picks the AVC profile, level, bitrate and bitrate mode. It
 * writes these back into inputFormat, configures the codec and creates the Surface. Because input
 * comes through the Surface, end of input is requested with signalEndOfInputStream, which sets a
 * flag that the input-buffer hook turns into MediaCodec.signalEndOfInputStream. flush and release
 * clear that flag, and release also frees the Surface.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

/**
 * <p>
 * 视频编码器
 *
 */

public class VideoEncoder extends SyncVideoCodec implements Encoder {

    /**
     * Fallbacks used when inputFormat lacks a frame rate or key-frame interval; MediaFormat counts
     * the interval in seconds.
     */
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;

    /**
     * Created by the codec during configure and released in onCodecRelease; callers draw frames
     * into it.
     */
    private Surface inputSurface;
    /**
     * Set by signalEndOfInputStream and read by onDequeueInputBuffer; reset on configure, flush
     * and release.
     */
    private boolean signEndOfStream = false;

    public VideoEncoder() {
        super(2, 2);
    }

    @Override
    public void onCodecConfigure(MediaCodec mediaCodec) {
        MediaCodecInfo.CodecCapabilities codecCapabilities = getCodecCapabilities();
        // The frame rate is written back first, with FRAME_RATE as the fallback, so the
        // completeness check and the bitrate estimate both see a value.
        int frameRate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        if (!MediaFormatUtils.isCompleteVideoEncodeFormat(inputFormat)) {
            throw new IllegalArgumentException(getName() + " input format is not complete, input format" + inputFormat);
        }

        int alignWidth, alignHeight;
        int width = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_WIDTH);
        int height = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_HEIGHT);
        // Alignment happens before the support check, so the codec is checked and configured with
        // the aligned size, not the requested one.
        width = getAlignWidth(width);
        height = getAlignHeight(height);
        alignWidth = width;
        alignHeight = height;

        if (!isSizeSupported(alignWidth, alignHeight)) {
            throw new IllegalArgumentException(getName() + " not support video size (width: " + alignWidth + " height: " + alignHeight + ")");
        }

        int iFrameInterval = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        int profile = getAvcProfile(codecCapabilities);
        int level = getAvcLevel(codecCapabilities, profile);

        // A bitrate from the caller wins; otherwise one is estimated from the aligned size and
        // frame rate.
        int bitrate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_BIT_RATE, getBitrate(alignWidth, alignHeight, frameRate));

        // 必须设置的视频参数：

        inputFormat.setInteger(MediaFormat.KEY_WIDTH, alignWidth);
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, alignHeight);
        inputFormat.setInteger(MediaFormat.KEY_PROFILE, profile); // AVCProfileHigh when supported, otherwise AVCProfileBaseline
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        inputFormat.setInteger(MediaFormat.KEY_LEVEL, level);
        // The maximum input size is the aligned pixel count, so 1280x720 gives 921600.
        inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, alignWidth * alignHeight);
        // Surface color format is required because frames come through createInputSurface rather
        // than queued byte buffers.
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bitrate mode needs EncoderCapabilities (API 21+); VBR is preferred, then CBR, then CQ,
        // and the codec default stays if none is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();

            if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            }
        }
        inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        // No output surface or crypto is used for encoding, and the format carries every value
        // filled in above.
        mediaCodec.configure(inputFormat, null, null, codecFlag);
        // createInputSurface must follow configure and come before the codec is started.
        inputSurface = mediaCodec.createInputSurface();
        signEndOfStream = false;
        if (inputSurface == null) {
            throw new IllegalStateException(getName() + " create inputSurface fail");
        }
    }

    @Override
    protected boolean onDequeueInputBuffer(MediaCodec mediaCodec) {
        // With Surface input there is no input buffer to carry an end-of-stream flag, so end of
        // input goes through signalEndOfInputStream; a failure is logged, not thrown.
        if (signEndOfStream) {
            try {
                mediaCodec.signalEndOfInputStream();
            } catch (Exception e) {
                LogUtils.warn(e);
            }

        }
        // Returns true only once end of input has been requested.
        return signEndOfStream;
    }

    public void signalEndOfInputStream() {
        // The flag is set before dequeueInputBuffer runs, so the hook above sees it.
        signEndOfStream = true;
        dequeueInputBuffer();
    }

    @Override
    public void flush() {
        super.flush();

        // After a flush the encoder takes frames again, so a pending end-of-stream request is
        // dropped.
        signEndOfStream = false;
    }

    @Override
    protected void onCodecRelease() {
        super.onCodecRelease();

        inputSurface.release();
        inputSurface = null;
        signEndOfStream = false;
    }

    /**
     * 获取编码器的输入 Surface
     *
     * @return Surface
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    private int getAvcProfile(MediaCodecInfo.CodecCapabilities codecCapabilities) {
        // Baseline is the fallback; High is chosen only on API 24+ and only if the codec lists it.
        int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapabilities.profileLevels) {
                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                    break;
                }
            }
        }
        return profile;
    }

    private int getAvcLevel(MediaCodecInfo.CodecCapabilities codecCapabilities, int avcProfile) {
        // Takes the highest level listed for the chosen profile, since the AVC level constants
        // grow with the level; it stays AVCLevel1 if none match.
        int level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        for (MediaCodecInfo.CodecProfileLevel profileLevel : codecCapabilities.profileLevels) {
            if (profileLevel.profile == avcProfile && profileLevel.level > level) {
                level = profileLevel.level;
            }
        }
        return level;
    }

    private int getBitrate(int width, int height, int frameRate) {
        // For 1280x720 at 30 fps: 921600*30*1.5*0.07 is about 2903040, under the cap. 1920x1080
        // gives about 6531840, which is cut to 3000000.
        int bitrate = (int) (width * height * frameRate * 1.5 * 0.07f);
        return bitrate < 3000000 ? bitrate : 3000000; // capped at 3 Mbps
    }
}
