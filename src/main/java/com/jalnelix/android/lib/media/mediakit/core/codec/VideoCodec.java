/*
 * Decodes video with the first hardware decoder found for the config's MIME type. If that decoder
 * is missing or fails to configure and start, it uses the first software decoder for the same
 * type. Before start it builds a MediaFormat from the config, rounding width and height up to the
 * codec's alignment and adding csd-0 and csd-1 when they are present.
 */
package com.jalnelix.android.lib.media.mediakit.core.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.MediaCodecUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频解码器，优先使用硬解，失败时使用软解
 */
public class VideoCodec extends CodecWrapper<VideoConfig> {

    public VideoCodec(VideoConfig config) {
        super(config);
    }

    @Override
    protected MediaCodec createPrimaryCodec(VideoConfig config) throws IOException {
        return createHardwareDecoder(config);
    }

    @Override
    protected void configureCodec(MediaCodec codec, VideoConfig config) {
        Surface surface = config.getSurface();
        // Width and height are rounded up to multiples of the alignment values returned for this
        // codec and MIME type; for example, a width of 1080 with alignment 16 gives ceil(67.5) =
        // 68, and 68 times 16 = 1088.
        int widthAlign = MediaCodecUtils.getVideoWidthAlignment(codec, config.getMimeType());
        int heightAlign = MediaCodecUtils.getVideoHeightAlignment(codec, config.getMimeType());
        int width = (int) Math.ceil((double) config.getWidth() / widthAlign) * widthAlign;
        int height = (int) Math.ceil((double) config.getHeight() / heightAlign) * heightAlign;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, config.getMimeType());
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        if (config.getCsd0() != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.getCsd0()));
        }
        if (config.getCsd1() != null) {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(config.getCsd1()));
        }
        // The maximum input size is the aligned pixel count; for example, 1088 by 1920 gives
        // 2,088,960 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        // Flags 0 configure the codec as a decoder; a null surface is passed through, so frames
        // stay in output buffers.
        codec.configure(format, surface, null, 0);
    }

    @Override
    protected MediaCodec createFallbackCodec(VideoConfig config) throws IOException {
        return createSoftwareDecoder(config);
    }

    /**
     * Nothing extra happens here; a listener set on the wrapper still receives each format change.
     */
    @Override
    protected void onOutputFormatChanged(MediaFormat format) {

    }

    protected MediaCodec createHardwareDecoder(VideoConfig config) throws IOException {
        return CodecWrapper.createHardwareDecoder(config.getMimeType());
    }

    protected MediaCodec createSoftwareDecoder(VideoConfig config) throws IOException {
        return CodecWrapper.createSoftwareDecoder(config.getMimeType());
    }

}
