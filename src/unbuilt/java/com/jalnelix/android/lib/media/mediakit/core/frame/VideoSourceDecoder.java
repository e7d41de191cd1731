/*
 * Decodes a video source's frames through MediaCodec onto an output surface and advances to
 * requested timestamps. onPrepare() builds the extractor, the surface and a VideoDecoder
 * configured with the source's mime type, size, codec-specific data and that surface, then hands
 * over to the superclass. onNextFrame() feeds extracted samples and drains decoded ones until one
 * at or past the requested time is rendered to the surface. onSeekFrame() first rewinds to the
 * previous sync frame and flushes for some jumps. preDecodeTimeMs, the time of the last decoded
 * output, lets a request that is already covered skip decoding.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoDecoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.ByteBuffer;

public class VideoSourceDecoder extends VideoFrameDecoder<VideoSource> implements Codec.OnOutputFormatChangeListener {

    /**
     * MediaFormat keys holding the crop rectangle as inclusive pixel edges, which is why the
     * coordinates below add 1 to right and bottom.
     */
    private static final String KEY_CROP_RIGHT = "crop-right";
    private static final String KEY_CROP_LEFT = "crop-left";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";
    private static final String KEY_CROP_TOP = "crop-top";

    private VideoSourceExtractor mFrameExtractor;
    private VideoDecoder mVideoDecoder;
    private VideoFrameSurface mOutputSurface;

    @Override
    protected boolean isInternalEndFrame() {
        return false;
    }

    public VideoSourceDecoder(VideoSource videoSource, VideoResampleConfig resampleConfig) {
        super(videoSource, resampleConfig);
    }

    @Override
    protected void onFrameRender(VideoFrame videoFrame) {
        // The size limits are copied onto the surface on every frame, before it draws into the
        // frame's texture.
        mOutputSurface.setMaxTextureHeight(getMaxTextureHeight());
        mOutputSurface.setMaxTextureWidth(getMaxTextureWidth());
        mOutputSurface.renderToTexture(videoFrame.getTexture());
    }

    @Override
    protected void onTextureSizeChange(int frameWidth, int frameHeight) {
    }

    /**
     * Presentation time in ms of the last output buffer dequeued, or -1 before any decoding and
     * after a rewind.
     */
    private int preDecodeTimeMs = -1;

    @Override
    protected void onSeekFrame(int beforeTimeMs, int nextTimeMs) {
        // far jumps restart decoding from the previous sync frame
        if (beforeTimeMs < 0 || beforeTimeMs > 2000) {
            mFrameExtractor.seekToPreSync(nextTimeMs);
            mVideoDecoder.flush();
            // Reset because the flushed decoder re-emits earlier times; a stale value would make
            // onNextFrame() return early on a backward seek.
            preDecodeTimeMs = -1;
        }
        // Without a rewind, decoding just continues forward, so only later times can be reached.
        onNextFrame(nextTimeMs);
    }

    @Override
    protected void onNextFrame(int nextTimeMs) {

        // Nothing new is decoded when the last output already covers the target; e.g. last output
        // at 1040 ms and a request for 1000 ms returns at once.
        if (preDecodeTimeMs >= 0 && preDecodeTimeMs >= nextTimeMs) {

            return;
        }
        // Each pass queues at most one input sample and drains at most one output buffer; the loop
        // ends only by rendering a frame or when the decoder stops running.
        while (mVideoDecoder.isRunning()) {

            mVideoDecoder.dequeueInputBuffer();
            CodecBuffer codecBuffer = mVideoDecoder.getInputBuffer();
            if (codecBuffer != null) {

                ByteBuffer buffer = codecBuffer.getBuffer();
                MediaCodec.BufferInfo bufferInfo = codecBuffer.getBufferInfo();

                // Once the extractor is exhausted or released, this fills an empty end-of-stream
                // buffer instead of a sample.
                mFrameExtractor.extractFrame(buffer, bufferInfo);
                // advance() runs after every read, so the next pass reads the following sample.
                mFrameExtractor.advance();
                mVideoDecoder.queueInputBuffer();

            }

            mVideoDecoder.dequeueOutputBuffer();
            CodecBuffer outputBuffer = mVideoDecoder.getOutputBuffer();
            if (outputBuffer != null) {
                // Microseconds to milliseconds, truncated; e.g. 1,033,333 us becomes 1033 ms.
                preDecodeTimeMs = (int) (outputBuffer.getBufferInfo().presentationTimeUs / 1000);
                if (preDecodeTimeMs >= nextTimeMs) {

                    // Releasing with true sends this frame to the decoder's output surface before
                    // nextFrame() is called on it; earlier frames are dropped without rendering.
                    mVideoDecoder.releaseOutputBuffer(true);
                    mOutputSurface.nextFrame();
                    return;
                } else {
                    mVideoDecoder.releaseOutputBuffer();
                }

            }
        }


    }

    @Override
    protected void onRelease() {
        // super.onRelease() runs first, then the decoder is released before the surface it draws
        // into.
        super.onRelease();
        mVideoDecoder.release();
        mOutputSurface.release();
        mFrameExtractor.release();
    }

    @Override
    protected void onPrepare() {
        VideoSource videoSource = getSource();
        mFrameExtractor = new VideoSourceExtractor(videoSource);
        mOutputSurface = new VideoFrameSurface(getSource());

        VideoDecoderConfig.Builder configBuilder = new VideoDecoderConfig.Builder();

        configBuilder.setMimeType(videoSource.getVideoMimeType());
        configBuilder.setWidth(videoSource.getWidth());
        configBuilder.setHeight(videoSource.getHeight());
        // The decoder outputs to this surface rather than to byte buffers, so decoded frames reach
        // GL only through mOutputSurface.
        configBuilder.setSurface(mOutputSurface.getSurface());
        configBuilder.setCsd0Array(videoSource.getVideoCsd0Array());
        configBuilder.setCsd1Array(videoSource.getVideoCsd1Array());

        mVideoDecoder = new VideoDecoder(configBuilder.build());
        mVideoDecoder.setFormatChangeListener(this);
        mVideoDecoder.prepare();

        // super.onPrepare() runs last, once the extractor, surface and decoder all exist.
        super.onPrepare();
    }

    @Override
    public void onOutputFormat(MediaFormat format) {
        // All four crop keys must be present; otherwise the surface keeps its existing texture
        // coordinates.
        boolean hasCrop = format.containsKey(KEY_CROP_RIGHT) && format.containsKey(KEY_CROP_LEFT) && format.containsKey(KEY_CROP_BOTTOM) && format.containsKey(KEY_CROP_TOP);
        int width = MediaFormatUtils.getInteger(format, MediaFormat.KEY_WIDTH);
        int height = MediaFormatUtils.getInteger(format, MediaFormat.KEY_HEIGHT);
        if (hasCrop) {
            // The values are read into floats so the divisions below do not truncate to integers.
            float right = format.getInteger(KEY_CROP_RIGHT);
            float left = format.getInteger(KEY_CROP_LEFT);
            float bottom = format.getInteger(KEY_CROP_BOTTOM);
            float top = format.getInteger(KEY_CROP_TOP);

            // only adjust texture coordinates when the crop rect is smaller than the frame
            if (left > 0 || 1 + right < width || top > 0 || 1 + bottom < height) {

                // V is flipped. With width 1920, height 1088 and crop 0..1919 by 0..1079: u runs 0
                // to 1 and v runs 0.0074 to 1. Corner order is bottom-left, bottom-right,
                // top-left, top-right.
                float[] coordinate =   new float[]{
                        left / width, (height - bottom - 1) / height,
                        (right + 1) / width, (height - bottom - 1) / height,
                        left / width, (height - top) / height,
                        (right + 1) / width, (height - top) / height,
                };

                mOutputSurface.putTextureCoordinate(coordinate);
            }
        }
    }
}
