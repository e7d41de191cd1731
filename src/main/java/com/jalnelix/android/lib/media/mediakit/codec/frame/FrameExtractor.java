/*
 * Reads compressed samples from the media file at path through MediaExtractor and publishes each
 * one as a FrameBuffer through the base-class callbacks. onSetup selects the first track whose
 * mime type starts with the frame type's prefix and reports its format; it also keeps the last
 * video track format and the last audio track format it sees. Each onNext reads the current sample
 * into one reused direct buffer without moving on, so advance must be called between steps to
 * reach the next sample. Seeks go to the nearest sync sample of the clamped time, and onFrameStop
 * releases the extractor.
 */
package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaExtractorUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameExtractor extends BaseFrameService {
    /**
     * Buffer size in bytes (64 KiB), used when the track format gives no positive
     * KEY_MAX_INPUT_SIZE.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 * 64;
    private final String path;
    private MediaExtractor extractor;
    private String mimeType;
    /**
     * Timestamp of the last sample read; it is only used for logging.
     */
    private long pts = 0L;
    /**
     * Track duration in microseconds, never negative; 0 turns off seek clamping.
     */
    private long duration;

    // 视频音频 格式
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;

    private MediaFormat mediaFormat;
    /**
     * Carries the reusable sample buffer from one step to the next; created in setup and dropped
     * on stop.
     */
    private FrameBuffer frameBuffer;

    public FrameExtractor(String path, FrameType frameType) {
        super(frameType);
        this.path = path;
    }

    @Override
    protected boolean onSetup() throws Exception {
        frameBuffer = new FrameBuffer();
        this.extractor = new MediaExtractor();

        MediaExtractorUtils.setDataSource(extractor, path);

        MediaFormat selectFormat = null;
        // Only the first matching track is selected, and it decides the mime type and format.
        // Video and audio formats are recorded whatever type is selected.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.containsKey(MediaFormat.KEY_MIME)) {
                // Lowercased so that the prefix tests match whatever case the container uses.
                String mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
                if (selectFormat == null && mime.startsWith(this.getFrameType().getMimeType())) {
                    extractor.selectTrack(i);
                    mimeType = mime;
                    selectFormat = format;
                }

                // 单独记录 音频 视频轨道
                if (mime.startsWith(FrameType.VIDEO.getMimeType())) {
                    videoFormat = format;
                } else if (mime.startsWith(FrameType.AUDIO.getMimeType())) {
                    audioFormat = format;
                }
            }
        }

        if (selectFormat == null) {
            throw new Exception("extractor can not find track");
        }

        mediaFormat = selectFormat;
        LogUtils.warn("media extractor track format is " + mediaFormat);
        duration = Math.max(MediaFormatUtils.getLong(mediaFormat, MediaFormat.KEY_DURATION), 0);

        // notify media format
        this.onMediaFormatChangedCallBack(mediaFormat);
        return true;
    }

    @Override
    protected void onEnd() {
        onFrameBufferEndCallBack();
    }

    @Override
    public MediaFormat getOutFormat() {
        return mediaFormat;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void onFrameSeekTo(long seekTime) {
        super.onFrameSeekTo(seekTime);
        // The seek is clamped to the duration when it is known, and lands on a sync sample so decoding
        // can restart from a key frame.
        long seekToTimeUs = duration > 0 ? Math.min(seekTime, duration) : seekTime;
        // With a duration of 10,000,000 µs, a seek to 12,000,000 becomes 10,000,000.
        extractor.seekTo(seekToTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    @Override
    public boolean onNext() {
        // The ByteBuffer is taken before the FrameBuffer is cleared and set back afterwards, so a
        // buffer is only allocated when the FrameBuffer has none.
        ByteBuffer byteBuffer = frameBuffer.getBuffer();
        frameBuffer.clear();
        if (byteBuffer == null) {
            int maxInputSize = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE);
            if (maxInputSize <= 0) {
                maxInputSize = DEFAULT_BUFFER_SIZE;
            }
            byteBuffer = ByteBuffer.allocateDirect(maxInputSize).order(ByteOrder.nativeOrder());
        }

        frameBuffer.setBuffer(byteBuffer);

        // note: the buffer is reused, so clearing it drops the previous frame data;
        // the previous frameBuffer must already be released when next is called
        ((Buffer) byteBuffer).clear();

        // readSampleData returns a negative count when no sample remains; it does not move the
        // extractor forward.
        int dataSize = extractor.readSampleData(byteBuffer, 0);
        ((Buffer) byteBuffer).flip();
        long sampleTime = extractor.getSampleTime();
        int sampleFlag = extractor.getSampleFlags();
        // End of data becomes an empty END_OF_STREAM frame with pts 0, and the step returns false
        // without calling the frame callbacks.
        if (dataSize < 0) {
            dataSize = 0;
            sampleTime = 0L;
            sampleFlag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

            LogUtils.verbose("endssssss" + frameType + "pts" + pts + "duration" + getDurationUs());
        } else {
            if (sampleTime < 0) {
                sampleTime = 0L;
            }
            pts = sampleTime;
            // Only exact flag values are translated to MediaCodec flags; any other combination
            // passes through unchanged.
            if (sampleFlag == MediaExtractor.SAMPLE_FLAG_SYNC) {
                sampleFlag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else if (sampleFlag == MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) {
                sampleFlag = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
            }
        }

        frameBuffer.size = dataSize;
        frameBuffer.flags = sampleFlag;
        frameBuffer.presentationTimeUs = sampleTime;

        if (sampleFlag == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            return false;
        }

        // feed frame
        this.onFrameBufferAvailableCallBack(frameBuffer);
        this.onFrameBufferReleaseCallBack(frameBuffer);

        return true;
    }

    /**
     * Moves to the next sample; returns false before setup, after stop, or when no samples remain.
     */
    public boolean advance() {
        if (extractor == null) {
            return false;
        }

        return extractor.advance();
    }

    public long getDurationUs() {
        return duration;
    }

    @Override
    public void onFrameStop() {
        super.onFrameStop();

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        // With these fields cleared and frameBuffer null, onSetup must run again before onNext.
        duration = 0;
        mediaFormat = null;
        mimeType = null;
        frameBuffer = null;
    }

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Lets a caller supply its own FrameBuffer; if it already holds a ByteBuffer, onNext reuses
     * that buffer instead of allocating one.
     */
    public void setFrameBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    @Override
    public void onFrameError(Exception ex) {
        super.onFrameError(ex);
        LogUtils.error(ex);
    }
}
