/*
 * Rewrites the input format when the codec reports it: it aligns width and height to the codec,
 * fills in a default color format and frame rate, and supplies fallback H.264 header buffers when
 * the file has none. It records the rotation and tracks the aligned, rotation-adjusted size. It
 * notifies onSizeChange and the registered listeners only when that size differs from the last one
 * stored.
 */
package com.jalnelix.android.lib.media.mediakit.codec.decode;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameType;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder extends BaseDecoder
{
    private static final String KEY_HEADER_SPS = "csd-0";
    private static final String KEY_HEADER_PPS = "csd-1";
    /**
     * Each default is used only when the input format lacks that key, and it is then written into
     * the format.
     */
    private static final int DEFAULT_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    private static final int DEFAULT_FRAME_RATE = 20;

    /**
     * Fallback header buffers, used only for AVC input whose format carries no csd-0 or csd-1
     * entry.
     */
    private static final byte[] DEFAULT_HEADER_SPS = new byte[]{0, 0, 0, 1, 71, 66, 0, 42, -107, -88, 30, 0, -119, -7, 102, -32, 32, 32, 32, 64};
    private static final byte[] DEFAULT_HEADER_PPS = new byte[]{0, 0, 0, 1, 72, -50, 60, -128, 0, 0, 0, 1, 6, -27, 1, -105, -128};

    /**
     * Stored already swapped for rotation 90 and 270, and 0 until the first input format arrives.
     */
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private List<VideoSizeListener> videoSizeListeners;

    public VideoDecoder(String path)
    {
        super(path, FrameType.VIDEO);

        this.videoSizeListeners = new ArrayList<>();

        this.videoWidth = 0;
        this.videoHeight = 0;
        this.rotation = 0;
    }

    /**
     * Edits the given format object in place rather than building a new one.
     */
    @Override
    public void onInputFormat(FrameCodec frameCodec, MediaFormat inputFormat)
    {
        super.onInputFormat(frameCodec, inputFormat);

        String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        int videoWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int videoHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        this.rotation = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_ROTATION);


        // The aligned values, not the file's raw ones, are what get written back into the format
        // and reported.
        videoWidth = frameCodec.alignWidth(videoWidth);
        videoHeight = frameCodec.alignHeight(videoHeight);

        ByteBuffer sps = MediaFormatUtils.getByteBuffer(inputFormat, VideoDecoder.KEY_HEADER_SPS);
        ByteBuffer pps = MediaFormatUtils.getByteBuffer(inputFormat, VideoDecoder.KEY_HEADER_PPS);

        int colorFormat = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_COLOR_FORMAT, VideoDecoder.DEFAULT_COLOR_FORMAT);
        int frameRate = MediaFormatUtils.getInteger(inputFormat, MediaFormat.KEY_FRAME_RATE, VideoDecoder.DEFAULT_FRAME_RATE);

        inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        // Non-AVC mime types keep whatever the format held, including a missing entry.
        if (mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))
        {
            sps = (sps != null) ? sps : ByteBuffer.wrap(VideoDecoder.DEFAULT_HEADER_SPS);
            pps = (pps != null) ? pps : ByteBuffer.wrap(VideoDecoder.DEFAULT_HEADER_PPS);
        }

        MediaFormatUtils.setByteBuffer(inputFormat, VideoDecoder.KEY_HEADER_SPS, sps);
        MediaFormatUtils.setByteBuffer(inputFormat, VideoDecoder.KEY_HEADER_PPS, pps);

        MediaFormatUtils.setInteger(inputFormat, MediaFormat.KEY_WIDTH, videoWidth);
        MediaFormatUtils.setInteger(inputFormat, MediaFormat.KEY_HEIGHT, videoHeight);


        this.onInnerSizeChange(videoWidth, videoHeight);

    }

    public int getRotation()
    {
        return this.rotation;
    }

    private void onInnerSizeChange(int videoWidth, int videoHeight)
    {
        int outVideoWidth = videoWidth;
        int outVideoHeight = videoHeight;

        // Only 90 and 270 swap the dimensions, so 1920x1080 becomes 1080x1920. Any other value keeps
        // the order.
        switch (this.rotation)
        {
            case 90:
            case 270:
                outVideoWidth = videoHeight;
                outVideoHeight = videoWidth;
        }

        // Notifications fire only on an actual change, so repeated identical formats notify
        // nobody.
        if (this.videoWidth != outVideoWidth || this.videoHeight != outVideoHeight)
        {
            this.videoWidth = outVideoWidth;
            this.videoHeight = outVideoHeight;

            // onSizeChange receives the aligned, unswapped size, while listeners get the stored
            // size. With rotation 90 and 1920x1080, onSizeChange sees 1920x1080 and listeners see
            // 1080x1920.
            onSizeChange(videoWidth, videoHeight);
            for (VideoSizeListener listener : this.videoSizeListeners)
            {
                listener.onVideoSizeChange(this.videoWidth, this.videoHeight);
            }
        }
    }

    public int getVideoWidth()
    {
        return this.videoWidth;
    }

    public int getVideoHeight()
    {
        return this.videoHeight;
    }

    /**
     * Subclass hook with an empty body, called before the listeners on each size change.
     */
    public void onSizeChange(int videoWidth, int videoHeight)
    {
    }

    public void addVideoSizeListener(VideoSizeListener listener)
    {
        ListUtils.add(this.videoSizeListeners, listener);
    }

    public void removeVideoSizeListener(VideoSizeListener listener)
    {
        ListUtils.remove(this.videoSizeListeners, listener);
    }

    public interface VideoSizeListener
    {
        void onVideoSizeChange(int videoWidth, int videoHeight);
    }

}
