/*
 * Decodes the video track of a file source into an OpenGL texture, one frame per nextFrame call.
 * prepare builds three parts in order: a VideoExtractor that reads samples, an OutputSurface sized
 * to a possibly scaled texture, and a VideoDecoder that renders into that surface. nextFrame feeds
 * extractor samples into the decoder until a frame is rendered. seekTo moves the extractor,
 * flushes the decoder and leaves a target time that nextFrame uses to drop earlier frames. release
 * tears all three down so prepare can run again.
 */
package com.jalnelix.android.lib.media.mediakit.v2.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MathUtil;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.codec.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.MediaMetaData;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.SeekMode;
import com.jalnelix.android.lib.media.mediakit.v2.extractor.VideoExtractor;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.EglContext;
import com.jalnelix.android.lib.media.mediakit.v2.opengl.OutputSurface;
import com.jalnelix.android.lib.media.mediakit.v2.source.DataSource;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;

import java.nio.ByteBuffer;
import java.util.Queue;

public class WDVideoDecodeProcessor implements VideoDecodeProcessor {

    private VideoExtractor videoExtractor;
    private VideoDecoder videoDecoder;
    private OutputSurface outputSurface;
    private DataSource dataSource;
    private EglContext eglContext;
    /**
     * Set only at the end of a full prepare; it gates nextFrame and seekTo and makes repeat
     * prepare calls no-ops.
     */
    private boolean prepared = false;
    private boolean isFindTrack = false;
    /**
     * Taken from the extractor's rotation width and height; reported by the getters and used to
     * pick the texture size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Size the decoder renders into and that nextFrame reports; it equals the video size unless
     * prepare scales it down to fit the max texture limits.
     */
    private int textureHeight = 0;
    private int textureWidth = 0;
    /**
     * A limit of -1, or any value of zero or less, turns off texture downscaling in prepare.
     */
    private int maxTextureWidth = -1;
    private int maxTextureHeight = -1;
    private int rotation = 0;
    /**
     * Pending seek target, with -1 meaning none; nextFrame skips decoded frames earlier than this
     * and clears it before returning.
     */
    private long seekToUs = -1;

    @Override
    public void setEglContext(EglContext eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public void setMaxTextureWidth(int maxTextureWidth) {
        this.maxTextureWidth = maxTextureWidth;
    }

    @Override
    public void setMaxTextureHeight(int maxTextureHeight) {
        this.maxTextureHeight = maxTextureHeight;
    }

    /**
     * 准备
     */
    @Override
    public void prepare() {
        if (prepared) {
            return;
        }

        // Only FileSource is handled; other sources leave prepared false and the track invalid, so
        // a later prepare call tries again.
        if (!(dataSource instanceof FileSource)) {
            isFindTrack = false;
            return;
        }

        String path = ((FileSource) this.dataSource).getDataSource();
        if (TextUtils.isEmpty(path)) {
            isFindTrack = false;
            return;
        }

        //init extractor
        videoExtractor = new VideoExtractor();
        videoExtractor.setDataSource(path);
        videoExtractor.prepare();

        // With no usable video track the extractor is released at once and nothing else is built.
        if (!videoExtractor.isFindTrack()) {
            videoExtractor.release();
            videoExtractor = null;
            isFindTrack = false;
            return;
        }

        videoWidth = videoExtractor.getRotationWidth();
        videoHeight = videoExtractor.getRotationHeight();

        // Scaling happens only when both limits are positive, the video exceeds one of them and
        // its longer side is at least 1920; an oversize video with a shorter longer side keeps its
        // full size.
        if (maxTextureHeight > 0 && maxTextureWidth > 0 && (videoWidth > maxTextureWidth || videoHeight > maxTextureHeight)) {
            if (Math.max(videoHeight, videoWidth) >= 1920) {
                // multipleX:multipleY is the width:height ratio as whole numbers, and value is how
                // many of those units fit in both limits. Example: 3840x2160 with limits 1920x1080
                // gives a common multiple of 34560, multiples 16 and 9, and value min(120, 120) =
                // 120, so the texture is 1920x1080 with the exact aspect ratio.
                int commonMultiple = MathUtil.minCommonMultiple(videoWidth, videoHeight);
                int multipleX = commonMultiple / videoHeight;
                int multipleY = commonMultiple / videoWidth;
                int value = Math.min(maxTextureWidth / multipleX, maxTextureHeight / multipleY);
                value = MathUtil.alignMultiple(value, 2);
                // A value of zero would give an empty texture, so it is raised to 1, the smallest
                // size that keeps the ratio.
                value = value <= 0 ? 1 : value;
                textureWidth = multipleX * value;
                textureHeight = multipleY * value;
            } else {
                textureWidth = videoWidth;
                textureHeight = videoHeight;
            }
        } else {
            textureWidth = videoWidth;
            textureHeight = videoHeight;
        }

        //init output surface
        outputSurface = new OutputSurface();
        // The surface is built before the decoder because the decoder renders into it; it gets
        // both the file's own rotation and the extra rotation from setRotation.
        outputSurface.setInputSize(textureWidth, textureHeight);
        outputSurface.setVideoRotation(videoExtractor.getRotation());
        outputSurface.setEglContext(eglContext);
        outputSurface.setRotation(rotation);
        outputSurface.prepare();

        //init decoder
        videoDecoder = new VideoDecoder();

        // A fresh format receives only the listed keys from the track format: mime, color format,
        // size, key-frame interval, frame rate, rotation, max input size, the two csd buffers and
        // the crop values.
        MediaFormat inputFormat = new MediaFormat();
        MediaFormat sourceFormat = videoExtractor.getMediaFormat();

        MediaFormatUtils.mayCopyString(sourceFormat, inputFormat, MediaFormat.KEY_MIME);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_COLOR_FORMAT);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_WIDTH);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_HEIGHT);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_I_FRAME_INTERVAL);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_FRAME_RATE);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_ROTATION);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_MAX_INPUT_SIZE);
        MediaFormatUtils.mayCopyByteBuffer(sourceFormat, inputFormat, "csd-0");
        MediaFormatUtils.mayCopyByteBuffer(sourceFormat, inputFormat, "csd-1");
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_CROP_LEFT);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_CROP_RIGHT);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_CROP_TOP);
        MediaFormatUtils.mayCopyInteger(sourceFormat, inputFormat, MediaFormat.KEY_CROP_BOTTOM);
        videoDecoder.setInputFormat(inputFormat);
        videoDecoder.setOutputSurface(outputSurface.getSurface());
        videoDecoder.prepare();


        // Both flags are set only here, after every part is built.
        prepared = true;
        isFindTrack = true;
    }

    @Override
    public MediaMetaData getMediaMetaData() {
        // Null until prepare has found a track, and again after release.
        if (videoExtractor != null) {
            return videoExtractor.getMediaMateData();
        }
        return null;
    }

    /**
     * 设置旋转角度
     *
     * @param rotation 旋转角度
     */
    @Override
    public void setRotation(int rotation) {
        // Stored so a later prepare applies it; it is applied at once when the surface already
        // exists.
        this.rotation = rotation;
        if (outputSurface != null) {
            outputSurface.setRotation(this.rotation);
        }
    }

    /**
     * 获取下一帧
     *
     * @param videoFrame 视频帧
     */
    @Override
    public void nextFrame(VideoFrame videoFrame) {
        // When not prepared, or when the decoder is already in state 8, the frame is marked empty:
        // time and texture id -1 and size 0x0.
        if (!prepared || videoDecoder.getState() == 8) {
            videoFrame.setPresentationTime(-1);
            videoFrame.setTextureId(-1);
            videoFrame.setTextureSize(0, 0);
            return;
        }

        long presentationTimeUs = -1;
        // Each pass feeds input and then tries to take one output; the loop runs while the decoder
        // state is 4 and stops early once a frame is rendered.
        do {
            videoDecoder.dequeueInputBuffer();

            Queue<Integer> inputBufferIds = videoDecoder.getInputBufferIds();
            // Every free input buffer is filled with the next extractor sample; element() only
            // peeks, so this loop ends only if queueInputBuffer takes the index off the queue.
            while (inputBufferIds.size() > 0) {
                int bufferIndex = inputBufferIds.element();
                ByteBuffer inputBuffer = videoDecoder.getInputBuffer(bufferIndex);
                MediaCodec.BufferInfo inputBufferInfo =  videoDecoder.getInputBufferInfo(bufferIndex);

                // Reading comes before advance so each buffer gets the current sample and the
                // extractor then moves on to the next one.
                videoExtractor.readBuffer(inputBuffer, inputBufferInfo);
                videoExtractor.advance();

                videoDecoder.queueInputBuffer(bufferIndex);
            }

            videoDecoder.dequeueOutputBuffer();

            if (videoDecoder.getState() == 8) {
                LogUtils.verbose("aaa");
            }

            Queue<Integer> outputBufferIds = videoDecoder.getOutputBufferIds();
            // At most one output buffer is handled per pass.
            if (outputBufferIds.size() > 0) {
                Integer bufferIndex = outputBufferIds.element();
                MediaCodec.BufferInfo outputBufferInfo = videoDecoder.getOutputBufferInfo(bufferIndex);
                long timeUs = outputBufferInfo.presentationTimeUs;
                // After a seek the extractor lands on the previous sync frame, so frames before
                // the target are decoded but dropped without rendering. Only the first frame at or
                // after the target is shown, or any frame when no seek is pending.
                if (seekToUs < 0 || timeUs >= seekToUs) {
                    // Passing true sends the frame to the output surface, and the wait that
                    // follows ensures the texture id read below holds this frame.
                    videoDecoder.releaseOutputBuffer(bufferIndex, true);

                    //等待收到一帧数据
                    outputSurface.awaitFrame();
                    presentationTimeUs = timeUs;
                    break;
                } else {
                    videoDecoder.releaseOutputBuffer(bufferIndex);
                }
            }
        } while (videoDecoder.getState() == 4);

        // The seek target is used up once a frame is returned or the decoder stops.
        seekToUs = -1;
        videoFrame.setTextureId(outputSurface.getTextureId());
        // In state 8 the time is reported as the duration so callers see the end; otherwise it is
        // the rendered frame's time, or -1 if the loop ended without rendering.
        videoFrame.setPresentationTime(videoDecoder.getState() == 8 ? getDuration() : presentationTimeUs);
        videoFrame.setTextureSize(textureWidth, textureHeight);
    }

    /**
     * 移动到指定帧位置
     *
     * @param presentationTimeUs 指定帧
     */
    @Override
    public void seekTo(long presentationTimeUs) {
        if (!prepared) {
            return;
        }

        // Clamped to the range 0 to duration; for example, -5 becomes 0, and 12000000 against a
        // 10000000 duration becomes 10000000.
        seekToUs = Math.min(Math.max(presentationTimeUs, 0), getDuration());
        videoExtractor.seekTo(seekToUs, SeekMode.SEEK_TO_PREVIOUS_SYNC);
        // Flushing drops frames the decoder still holds from before the seek, so the next output
        // comes from the new position.
        videoDecoder.flush();
    }

    /**
     * 设置数据源
     *
     * @param dataSource 数据源
     */
    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void release() {
        // Each part is released only if it was built, so calling release twice or before prepare
        // does nothing extra.
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        eglContext = null;
        prepared = false;
        // Rotation, max limits and the data source are kept, so prepare can be called again with
        // the same settings; the texture size also stays until prepare recomputes it.
        videoWidth = 0;
        videoHeight = 0;
        isFindTrack = false;
        seekToUs = -1;
    }

    @Override
    public MediaFormat getMediaFormat() {
        if (videoExtractor != null) {
            return videoExtractor.getMediaFormat();
        }
        return null;
    }

    @Override
    public long getDuration() {
        // Zero before prepare or after release; seekTo clamps against this value.
        return videoExtractor != null ? videoExtractor.getDuration() : 0;
    }

    @Override
    public boolean isValidTrack() {
        return isFindTrack;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getTextureHeight() {
        return textureHeight;
    }

    @Override
    public int getTextureWidth() {
        return textureWidth;
    }
}
