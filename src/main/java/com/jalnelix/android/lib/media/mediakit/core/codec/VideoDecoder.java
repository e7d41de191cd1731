/*
 * Sets up a MediaCodec decoder from a VideoDecoderConfig. The factory hooks create a hardware or
 * software decoder for the configured MIME type, and onMediaConfigure builds the MediaFormat and
 * binds the output Surface.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频解码器
 */
public class VideoDecoder extends Codec<VideoDecoderConfig> {

    public VideoDecoder(VideoDecoderConfig config) {
        super(config);
    }

    @Override
    protected MediaCodec onHardwareCodecCreate(VideoDecoderConfig codecConfig) throws IOException {
        return Codec.createHardwareDecoder(codecConfig.getMimeType());
    }

    @Override
    protected MediaCodec onSoftwareCodecCreate(VideoDecoderConfig codecConfig) throws IOException {
        return Codec.createSoftwareDecoder(codecConfig.getMimeType());
    }

    @Override
    protected void onMediaConfigure(MediaCodec codec, VideoDecoderConfig config) {
        Surface surface = config.getSurface();
        //视频宽度和高度对齐
        int videoWidthAlignment = MediaCodecUtils.getVideoWidthAlignment(codec, config.getMimeType());
        int videoHeightAlignment = MediaCodecUtils.getVideoHeightAlignment(codec, config.getMimeType());
        // Rounds each dimension up to the codec's alignment; for example, width 1080 with
        // alignment 16 gives ceil(67.5) = 68, and 68 * 16 = 1088, while an aligned value is kept.
        int width = (int) Math.ceil(config.getWidth() / (double) videoWidthAlignment) * videoWidthAlignment;
        int height = (int) Math.ceil(config.getHeight() / (double) videoHeightAlignment) * videoHeightAlignment;
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, config.getMimeType());
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        // Codec-specific data is optional; when given, the arrays are wrapped without copying and
        // passed as csd-0 and csd-1.
        if (config.getCsd0Array() != null) {
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(config.getCsd0Array()));
        }
        if (config.getCsd1Array() != null) {
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(config.getCsd1Array()));
        }
        // One aligned frame of width * height bytes bounds each input sample; for example, 1920 x
        // 1088 gives 2,088,960.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        // The surface may be null, and then MediaCodec delivers decoded frames in output buffers
        // instead of rendering them.
        codec.configure(mediaFormat, surface, null, 0);
    }

    @Override
    protected void onOutputFormatChange(MediaFormat outputFormat) {

    }
}
