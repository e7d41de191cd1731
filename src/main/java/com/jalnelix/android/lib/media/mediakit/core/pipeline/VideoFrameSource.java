/*
 * Decodes the first video track of a file onto a FrameSurface and draws the decoded picture into a
 * texture. onPrepare sets up the extractor, the surface and the decoder. onSeekDelta feeds samples
 * and drains output until a frame at or after the requested time is rendered to the surface.
 * attachTexture then copies that surface frame into a render target.
 */
package com.jalnelix.android.lib.media.mediakit.core.pipeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.VideoDecoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.layer.VideoLayer;
import com.jalnelix.android.lib.media.mediakit.util.BufferUtil;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;


/**
 * Decodes a video file onto a FrameSurface and draws the frame at the sought position into the
 * frame's texture. In-order steps decode on; going back, or more than a second ahead, seeks the
 * extractor to the key frame before.
 */
public class VideoFrameSource extends FrameRenderer<VideoLayer> {
    private MediaExtractor extractor;
    private VideoDecoder decoder;
    private FrameSurface surface;
    /**
     * Set once the extractor has run out of samples. It stops further input until a seek resets
     * it.
     */
    private boolean inputDone;

    public VideoFrameSource(VideoLayer frameSource, FrameConfig frameConfig) {
        super(frameSource, frameConfig);
    }

    @Override
    protected boolean onPrepare() {
        if (!super.onPrepare()) {
            return false;
        }
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(getFrameSource().getPath());
            // Only the first track whose mime starts with "video/" is used, and setup returns as
            // soon as it is done.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }
                extractor.selectTrack(i);
                surface = new FrameSurface(getFrameSource());
                VideoDecoderConfig.Builder builder = new VideoDecoderConfig.Builder()
                        .setMimeType(mime)
                        .setWidth(format.getInteger(MediaFormat.KEY_WIDTH))
                        .setHeight(format.getInteger(MediaFormat.KEY_HEIGHT))
                        .setSurface(surface.getSurface());
                // Codec-specific data from the container is passed to the decoder when present.
                if (format.containsKey("csd-0")) {
                    builder.setCsd0Array(BufferUtil.getByte(format.getByteBuffer("csd-0")));
                }
                if (format.containsKey("csd-1")) {
                    builder.setCsd1Array(BufferUtil.getByte(format.getByteBuffer("csd-1")));
                }
                decoder = new VideoDecoder(builder.build());
                decoder.prepare();
                return true;
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        }
        // Reached on an exception or when the file has no video track. The surface and extractor
        // are released and prepare reports failure.
        if (surface != null) {
            surface.release();
        }
        extractor.release();
        return false;
    }

    @Override
    protected void onRelease() {
        decoder.release();
        surface.release();
        extractor.release();
    }

    @Override
    protected void onSeek(int ms) {
    }

    @Override
    protected void onSeekDelta(int delta, int ms) {
        // Seek times are in ms; extractor and decoder times are in microseconds.
        long targetUs = ms * 1000L;
        // Small forward steps keep decoding from the current position. A delta of 500 decodes on,
        // while a delta of -40 or 1500 seeks to the previous sync sample and flushes the decoder.
        if (delta < 0 || delta > 1000) {
            extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The flush is done only in the running or ended state, and it clears frames queued
            // from before the jump.
            if (decoder.getState() == CodecState.RUNNING || decoder.getState() == CodecState.END) {
                decoder.flush();
            }
            // After seeking, the extractor has samples again.
            inputDone = false;
        }
        // Frames before the target are dropped; the first at or after it is drawn.
        while (decoder.getState() != CodecState.END) {
            if (!inputDone) {
                decoder.dequeueInputBuffer();
                CodecBuffer input = decoder.getInputBuffer();
                if (input != null) {
                    // A negative size means there are no more samples, so the end-of-stream flag
                    // is queued instead.
                    int size = extractor.readSampleData(input.getBuffer(), 0);
                    if (size < 0) {
                        inputDone = true;
                        input.getBufferInfo().set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        input.getBufferInfo().set(0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                    decoder.queueInputBuffer();
                }
            }
            decoder.dequeueOutputBuffer();
            CodecBuffer output = decoder.getOutputBuffer();
            if (output != null) {
                boolean reached = output.getBufferInfo().presentationTimeUs >= targetUs;
                // Only the frame that reaches the target is rendered to the surface; earlier
                // frames are released without drawing.
                decoder.releaseOutputBuffer(reached);
                if (reached) {
                    // This waits for the rendered frame to arrive on the surface before returning,
                    // so attachTexture sees it. If the decoder ends first, the loop exits without
                    // drawing.
                    surface.awaitFrame();
                    return;
                }
            }
        }
    }

    @Override
    protected boolean isEndOfStream() {
        return decoder.getState() == CodecState.END;
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        surface.setWidth(width);
        surface.setHeight(height);
    }

    @Override
    protected void attachTexture(TextureFrame texture) {
        // This draws the latest surface frame into the texture's render target.
        surface.drawTo(texture.getRenderTarget());
    }
}
