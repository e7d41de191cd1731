/*
 * Configures a video encoder whose frames arrive through a Surface instead of byte buffers.
 * configure completes inputFormat with frame rate, aligned size, profile, level, bit rate, bitrate
 * mode and keyframe interval, configures the codec, and creates the input surface;
 * BaseCodec.prepare starts the codec afterwards. Because input comes from the surface,
 * feedInputBuffers dequeues no buffers and only signals end of input once signalEndOfStream has
 * asked for it. onReleased releases the surface after the codec itself.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

public class SurfaceEncoder extends SizedVideoCodec implements Encoder {

    private Surface inputSurface;
    private boolean endOfStreamRequested = false;

    public SurfaceEncoder() {
        // encoder, video
        super(2, 2);
    }

    @Override
    public void configure(MediaCodec codec) {

        MediaCodecInfo.CodecCapabilities capabilities = getCapabilities();

        // A missing frame rate defaults to 30 and is written back, so the completeness check and
        // the bit rate estimate see it.
        int frameRate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_FRAME_RATE, 30);
        inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        if (!MediaFormatUtils.isCompleteVideoEncodeFormat(inputFormat)) {
            throw new IllegalArgumentException(describe() + " input format is not complete, input format" + inputFormat);
        }
        int originWidth = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_WIDTH);
        int originHeight = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_HEIGHT);
        // Dimensions are rounded up to the alignment (for example, 1080 becomes 1088 with
        // alignment 16), and the aligned values replace width and height in the format.
        int videoWidth = alignWidth(originWidth);
        int videoHeight = alignHeight(originHeight);
        if (!isSizeSupported(videoWidth, videoHeight)) {
            throw new IllegalArgumentException(describe() + " not support video size (width: " + videoWidth + " height: " + videoHeight + ")");
        }

        int inputIntervalFrame = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        int videoProfile = selectProfile(capabilities);
        int videoLevel = selectLevel(capabilities, videoProfile);
        // An explicit bit rate is kept; otherwise one is estimated from the aligned size and frame
        // rate.
        int bitrate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_BIT_RATE, estimateBitrate(videoWidth, videoHeight, frameRate));

        inputFormat.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
        inputFormat.setInteger(MediaFormat.KEY_PROFILE, videoProfile);
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        inputFormat.setInteger(MediaFormat.KEY_LEVEL, videoLevel);
        inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoWidth * videoHeight);
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bitrate modes exist from API 21. The first supported of VBR, CBR and CQ is chosen; if
        // none is supported, the mode key is left unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
            if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                inputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            }
        }

        inputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, inputIntervalFrame);

        codec.configure(inputFormat, null, null, flags);

        // MediaCodec requires createInputSurface after configure and before start, and prepare
        // calls start only after configure returns.
        inputSurface = codec.createInputSurface();
        endOfStreamRequested = false;
        if (inputSurface == null) {
            throw new IllegalStateException(describe() + " create inputSurface fail");
        }
    }

    @Override
    protected boolean feedInputBuffers(MediaCodec codec) {
        // Returning the request flag makes BaseCodec set inputEos, so feedInput stops calling here
        // and the end-of-input signal is sent once; a failure to signal is only logged.
        if (endOfStreamRequested) {
            try {
                codec.signalEndOfInputStream();
            } catch (Exception ex) {
                LogUtils.warn(ex);
            }
        }
        return endOfStreamRequested;
    }

    /**
     * Takes effect only while the codec is prepared or running, because feedInput does nothing in
     * other states. The flag stays set until the next configure or release.
     */
    public void signalEndOfStream() {
        endOfStreamRequested = true;
        feedInput();
    }

    @Override
    protected void onReleased() {
        super.onReleased();
        if (inputSurface != null) {
            inputSurface.release();
        }
        inputSurface = null;
        endOfStreamRequested = false;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Picks AVC High when the codec lists it (checked only from API 24), and Baseline otherwise.
     */
    private int selectProfile(MediaCodecInfo.CodecCapabilities capabilities) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
            for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
                if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                }
            }
        }
        return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    }

    /**
     * Returns the numerically largest level listed for the chosen profile, or AVCLevel1 when none
     * is listed.
     */
    private int selectLevel(MediaCodecInfo.CodecCapabilities capabilities, int videoProfile) {
        int selectLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
        for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
            if (level.profile == videoProfile) {
                if (level.level > selectLevel) {
                    selectLevel = level.level;
                }
            }
        }
        return selectLevel;
    }


    /**
     * Pixels per second times 1.5 times 0.07, capped at 3,000,000. For example, 1280x720 at 30 fps
     * gives 921,600 * 30 * 1.5 * 0.07 = 2,903,040, while 1920x1088 at 30 fps would give about 6.58
     * million and is capped.
     */
    private int estimateBitrate(int videoWidth, int videoHeight, int frameRate) {
        double bppF = 0.07f;
        int bitrate = (int) (videoWidth * videoHeight * frameRate * 1.5 * bppF);
        if(bitrate>=3*1000*1000){
            bitrate = 3*1000*1000;
        }
        return bitrate;
    }

}
