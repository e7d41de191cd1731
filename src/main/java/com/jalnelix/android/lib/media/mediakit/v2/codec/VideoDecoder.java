/*
 * Decodes video to a Surface, using type codes 1 and 2 in the base class. setOutputSurface must be
 * called before prepare, because prepare calls onCodecConfigure, which checks the surface, the
 * completeness of the format and its color format. It then rounds width and height up to the
 * alignment, rejects sizes outside the limits and writes the adjusted values back into the input
 * format. For AVC it supplies default csd-0 and csd-1 when they are missing, then configures the
 * codec for output to the surface.
 */
package com.jalnelix.android.lib.media.mediakit.v2.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.ByteBuffer;

/**
 * 功能描述：视频解码器。
 */
public class VideoDecoder extends SyncVideoCodec {
    /**
     * 默认sps，输入格式缺少csd-0时使用
     */
    private static final byte[] DEFAULT_HEADER_SPS = new byte[]{
            0x00, 0x00, 0x00, 0x01,
            0x47, 0x42, 0x00, 0x2A, (byte) 0x95, (byte) 0xA8, 0x1E, 0x00, (byte) 0x89, (byte) 0xF9, 0x66, (byte) 0xE0, 0x20, 0x20, 0x20, 0x40};

    /**
     * 默认pps，输入格式缺少csd-1时使用
     */
    private static final byte[] DEFAULT_HEADER_PPS = new byte[]{
            0x00, 0x00, 0x00, 0x01,
            0x48, (byte) 0xCE, 0x3C, (byte) 0x80, 0x00, 0x00, 0x00, 0x01, 0x06, (byte) 0xE5, 0x01, (byte) 0x97, (byte) 0x80};

    /**
     * Must be set and valid before prepare; the codec renders decoded frames onto it.
     */
    private Surface outputSurface;

    public VideoDecoder() {
        super(1, 2);
    }

    public void setOutputSurface(Surface surface) {
        this.outputSurface = surface;
    }

    @Override
    public void onCodecConfigure(MediaCodec mediaCodec) {
        // Fails before configure so the codec is never set up without somewhere to render.
        if (outputSurface == null) {
            throw new NullPointerException(getName() + " must be set outputSurface");
        }
        if (!outputSurface.isValid()) {
            throw new IllegalStateException(getName() + " outputSurface is not valid");
        }
        String mimeType = MediaFormatUtils.getString(inputFormat, MediaFormat.KEY_MIME);
        if (!MediaFormatUtils.isCompleteVideoDecodeFormat(inputFormat)) {
            throw new IllegalArgumentException(getName() + " input format is not complete, input format" + inputFormat);
        }
        int colorFormat = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_COLOR_FORMAT);
        // Only a positive color format is checked; a missing or zero value skips the check.
        if (colorFormat > 0) {
            if (!MediaFormatUtils.isRecognizedColorFormat(colorFormat)) {
                throw new IllegalArgumentException(getName() + " only  support yuv420, color format is " + Integer.toHexString(colorFormat));
            }
        }
        int width = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_WIDTH);
        int height = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_HEIGHT);
        // Alignment and limits are read only in onCodecPrepare, which runs after this method, so
        // here the alignment is 16 and the limits are -1: 1920x1080 becomes 1920x1088, and
        // isSizeSupported returns true.
        width = getAlignWidth(width);
        height = getAlignHeight(height);
        if (!isSizeSupported(width, height)) {
            throw new IllegalArgumentException(getName() + " not support video size (width: " + width + " height: " + height + ")");
        }
        // The caller's MediaFormat object itself is changed, so getInputFormat later returns the
        // aligned size and the flexible color format.
        inputFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        inputFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        // The MIME check ignores case, so "VIDEO/AVC" also matches.
        if (mimeType.toLowerCase().equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            // h264 需要 sps/pps，输入格式缺失时使用默认值
            ByteBuffer csd0 = MediaFormatUtils.getByteBuffer(inputFormat, "csd-0", ByteBuffer.wrap(DEFAULT_HEADER_SPS));
            ByteBuffer csd1 = MediaFormatUtils.getByteBuffer(inputFormat, "csd-1", ByteBuffer.wrap(DEFAULT_HEADER_PPS));
            // Writing both keys back means an AVC format always reaches configure with csd-0 and
            // csd-1, whether they came from the input or from the default arrays.
            inputFormat.setByteBuffer("csd-0", csd0);
            inputFormat.setByteBuffer("csd-1", csd1);
        }
        // codecFlag is 0 for this decoder, and no crypto object is passed.
        mediaCodec.configure(inputFormat, outputSurface, null, codecFlag);
    }
}
