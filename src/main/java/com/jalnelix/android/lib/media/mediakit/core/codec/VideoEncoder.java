/*
 * Configures and drives a MediaCodec video encoder that takes its frames through an input Surface.
 * onMediaConfigure aligns the frame size, picks an AVC profile, the highest level for that profile
 * and a bitrate mode from the codec's capabilities, and derives a bitrate when none is set. It
 * then configures the codec for encoding and creates the input Surface that producers get from
 * getEncodeSurface. endInputBuffer ends the stream once per run, onFlush re-arms it, and onRelease
 * frees the Surface.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils;

import java.io.IOException;

/**
 * 视频编码器
 */
public class VideoEncoder extends Codec<VideoEncoderConfig>{

    /**
     * Assigned in onMediaConfigure right after configure; getEncodeSurface returns null until that
     * has run.
     */
    private Surface encodeSurface;
    /**
     * Set once end of stream is signalled so that later endInputBuffer calls do nothing; onFlush
     * clears it.
     */
    private boolean signEndOfStream = false;

    public VideoEncoder(VideoEncoderConfig config) {
        super(config);
    }

    public void endInputBuffer() {
        // Outside the RUNNING state the call is ignored and the flag is left unchanged.
        if (codecState != CodecState.RUNNING) {
            return;
        }

        if (!signEndOfStream) {
            // A failure is only logged, and the flag is still set, so the signal is not retried
            // until a flush.
            try {
                mediaCodec.signalEndOfInputStream();
            } catch (Exception e) {
                LogUtils.warn(e);
            }
            signEndOfStream = true;
        }
    }

    @Override
    protected void onPrepare() {
        // Marks the encoder RUNNING as soon as it is prepared, which is what lets endInputBuffer
        // act.
        codecState = CodecState.RUNNING;
    }

    @Override
    protected void onFlush() {
        signEndOfStream = false;
    }

    @Override
    protected MediaCodec onHardwareCodecCreate(VideoEncoderConfig codecConfig) throws IOException {
        return Codec.createHardwareEncoder(codecConfig.getMimeType());
    }

    @Override
    protected MediaCodec onSoftwareCodecCreate(VideoEncoderConfig codecConfig) throws IOException {
        return Codec.createSoftwareEncoder(codecConfig.getMimeType());
    }

    @Override
    protected void onMediaConfigure(MediaCodec codec, VideoEncoderConfig config) {
        int frameRate = config.getFrameRate();
        //视频宽度和高度对齐
        int videoWidthAlignment = MediaCodecUtils.getVideoWidthAlignment(codec, config.getMimeType());
        int videoHeightAlignment = MediaCodecUtils.getVideoHeightAlignment(codec, config.getMimeType());
        int width = (int) Math.ceil(config.getWidth() / (double) videoWidthAlignment) * videoWidthAlignment;
        int height = (int) Math.ceil(config.getHeight() / (double) videoHeightAlignment) * videoHeightAlignment;
        // Both lookups ask for the same capabilities; the level is searched only among entries of
        // the chosen profile.
        int profile = getAvcProfile(MediaCodecUtils.getCodecCapabilities(codec, config.getMimeType()));
        int level = getAvcLevel(MediaCodecUtils.getCodecCapabilities(codec, config.getMimeType()), profile);
        int bitrateMode = getBitrateMode(MediaCodecUtils.getEncodeCapabilities(codec, config.getMimeType()));
        // A positive configured bitrate wins; otherwise one is estimated from the aligned size and
        // the frame rate.
        int bitrate = getSuggestBitrate(width, height, frameRate, config.getBitRate());

        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, config.getMimeType());
        //关键帧间隔
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval() <= 0 ? 1 : config.getIFrameInterval());
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, level);// 设置级别
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode); //设置编码器的码率控制模式
        // COLOR_FormatSurface tells the encoder that its input comes from a Surface instead of
        // ByteBuffers, which createInputSurface below relies on.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows createInputSurface only after configure and before start, so this must
        // stay right after configure.
        encodeSurface = codec.createInputSurface();
        if (encodeSurface == null) {
            throw new IllegalStateException("VideoEncoder  create  inputSurface fail");
        }
    }

    private int getSuggestBitrate(int width, int height, int frameRate, int bitrate){
        if(bitrate > 0){
            return bitrate;
        }
        // For example, 1280 x 720 at 30 fps gives 921600 * 30 * 1.5 * 0.07 ≈ 2,903,040 bit/s,
        // while 1920 x 1080 at 30 fps gives about 6,531,840 and is capped to 3,000,000 below.
        double calculateBitRate  = width * height * frameRate * 1.5 * 0.07f;
        int maxBitrate = 3000000;
        calculateBitRate = (int)calculateBitRate >= maxBitrate ? maxBitrate : (int)calculateBitRate;
        return (int)calculateBitRate;
    }

    @Override
    protected void onOutputFormatChange(MediaFormat outputFormat) {

    }

    @Override
    protected void onRelease() {
        encodeSurface.release();
    }

    public Surface getEncodeSurface() {
        return encodeSurface;
    }

    /*
     * 选择编码器支持的码率控制模式，依次尝试
     * {@link MediaCodecInfo.EncoderCapabilities#BITRATE_MODE_VBR} 可变码率
     * {@link MediaCodecInfo.EncoderCapabilities#BITRATE_MODE_CBR} 固定码率
     * {@link MediaCodecInfo.EncoderCapabilities#BITRATE_MODE_CQ} 恒定质量
     */
    private int getBitrateMode(MediaCodecInfo.EncoderCapabilities encodeCapabilities) {
        int bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        // With no capabilities, or below API 21, the default VBR is returned unchecked. Otherwise
        // the first supported mode of VBR, CBR and CQ is used, and VBR stays if none is reported.
        if ((encodeCapabilities != null) && (Build.VERSION.SDK_INT >= 21)) {
            if (encodeCapabilities.isBitrateModeSupported(
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
            } else if (encodeCapabilities.isBitrateModeSupported(
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
            } else if (encodeCapabilities.isBitrateModeSupported(
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
            }
        }
        return bitrateMode;
    }

    /**
     * 支持High profile则使用High，否则使用Baseline
     */
    private int getAvcProfile(MediaCodecInfo.CodecCapabilities capabilities) {
        int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        if (capabilities != null) {
            // The High profile is considered only from API 24; older devices always get Baseline.
            if (Build.VERSION.SDK_INT >= 24) {
                for (int i = 0; i < capabilities.profileLevels.length; i++) {
                    if (capabilities.profileLevels[i].profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                        break;
                    }
                }
            }
        }
        return profile;
    }

    private int getAvcLevel(MediaCodecInfo.CodecCapabilities capabilities, int profile) {
        // AVCLevel1 is the fallback when capabilities are null or list no entry for the profile.
        int level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        if (capabilities != null) {
            for (int i = 0; i < capabilities.profileLevels.length; i++) {
                if ((capabilities.profileLevels[i].profile == profile)
                        && (capabilities.profileLevels[i].level > level)) {
                    // Use the highest supported level.
                    level = capabilities.profileLevels[i].level;
                }
            }
        }
        return level;
    }
}
