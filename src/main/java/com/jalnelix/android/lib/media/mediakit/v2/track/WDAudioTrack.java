/*
 * Produces fixed-size blocks of PCM audio for the renderer. It decodes one source track, resamples
 * it to the render's sample rate, channel count and bit depth, and slices the result into frames
 * of 1024 output samples. onPrepare reads the source format and the render's target format, then
 * sets up the resampler and one reusable output buffer. getSourceFrame maps each requested time to
 * an output frame index, decodes and resamples until enough bytes are queued, and hands out one
 * frame, keeping any surplus for the next call. A request that is not exactly the next frame
 * clears the queue and seeks the decoder.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.codec.util.ByteBufferPool;
import com.jalnelix.android.lib.media.mediakit.util.ByteArrayList;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.data.WDAudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.processor.AudioDecodeProcessor;
import com.jalnelix.android.lib.media.mediakit.v2.processor.WDAudioDecodeProcessor;
import com.jalnelix.android.lib.media.resample.AVSampleFormat;
import com.jalnelix.android.lib.media.resample.Resample;

import java.nio.ByteBuffer;

/**
 * 音频数据源
 */
public class WDAudioTrack extends AudioTrack {

    private AudioDecodeProcessor audioDecodeProcessor;

    private MediaFormat mediaFormat;

    private Resample resample;
    private ByteBufferPool byteBufferPool;
    private ByteArrayList byteArrayList;

    /**
     * 采样率
     */
    private int srcSampleRate;

    private int dstSampleRate;

    /**
     * 通道数
     */
    private int srcChannelCount;
    private int dstChannelCount;

    /**
     * 采样位深
     */
    private int srcBitNum;
    private int dstBitNum;

    private int srcSamplePerFrame;
    private int dstSamplePerFrame;

    private int bytesPerSample;

    private int bytesPerFrame;

    private long srcTimeUsPerFrame;
    private long dstTimeUsPerFrame;

    private AudioFrame audioFrame;

    private ByteBuffer audioBuffer;

    private AudioFrame bufferFrame;

    /**
     * Index of the last output frame handed out. The value -1 makes a first request for time 0
     * (frame 0) count as contiguous, so it does not trigger a seek.
     */
    private long srcLastFrameCount = -1;


    /**
     * Volume is not applied to the samples here; it is only attached to each returned frame.
     */
    private float volume = 1f;

    @Override
    protected boolean onPrepare() {

        /**
         * 初始化音频解码处理器
         */
        audioDecodeProcessor = new WDAudioDecodeProcessor();
        audioDecodeProcessor.setDataSource(getDataSource());
        audioDecodeProcessor.prepare();
        // For a track the decoder cannot use, the decoder is released and false reports the
        // failure, and none of the other members are created.
        if (!audioDecodeProcessor.isValidTrack()) {
            audioDecodeProcessor.release();
            return false;
        }
        audioFrame = new WDAudioFrame();
        bufferFrame = new WDAudioFrame();
        byteBufferPool = new ByteBufferPool();
        byteArrayList = new ByteArrayList();


        mediaFormat = audioDecodeProcessor.getMediaFormat();

        /**
         * 获取原始的采样率与通道数
         */
        resample = new Resample();
        String mime = MediaFormatUtils.getString(mediaFormat, MediaFormat.KEY_MIME);
        srcSampleRate = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_SAMPLE_RATE);
        srcChannelCount = MediaFormatUtils.getInteger(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT);
        srcBitNum = MediaFormatUtils.getAudioSampleBit(mediaFormat);
        // AAC frames hold 1024 samples. Any other mime gets 1152 samples per frame at 32 kHz and
        // above, and 576 below.
        if ("audio/mp4a-latm".equals(mime)) {
            srcSamplePerFrame = 1024;
        } else {
            if (srcSampleRate >= 32000) {
                srcSamplePerFrame = 1152;
            } else {
                srcSamplePerFrame = 576;
            }
        }
        // Integer microseconds, e.g. 1024 * 1000000 / 44100 = 23219. The product stays within int
        // range for these sample counts.
        srcTimeUsPerFrame = srcSamplePerFrame * 1000000 / srcSampleRate;

        /**
         * 获取目标采样率与通道数
         */
        dstSampleRate = getTrackRender().getSampleRate();
        dstChannelCount = getTrackRender().getChannelCount();
        dstBitNum = getTrackRender().getBitNum();
        dstSamplePerFrame = 1024;
        // Output frames are always 1024 samples, e.g. 21333 us at 48000 Hz. This is the step used
        // to turn request times into frame indexes.
        dstTimeUsPerFrame = dstSamplePerFrame * 1000000 / dstSampleRate;

        /**
         * 根据位深获取采样格式
         */
        int src_fmt = srcBitNum == 8 ? AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal() : (srcBitNum == 16 ? AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal() : AVSampleFormat.AV_SAMPLE_FMT_S32.ordinal());
        int dst_fmt = dstBitNum == 8 ? AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal() : (dstBitNum == 16 ? AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal() : AVSampleFormat.AV_SAMPLE_FMT_S32.ordinal());

        // A layout with one bit per source channel (mono 4, stereo 3, six channels 0x3F), so the
        // resampler reads whole frames of the source.
        resample.init(srcChannelCount > 1 ? (1L << srcChannelCount) - 1 : 4L, src_fmt, srcSampleRate,
                dstChannelCount > 1 ? 3L : 4L, dst_fmt, dstSampleRate);

        // Bytes for one sample across all output channels, e.g. 2 channels at 16 bits gives 4, so
        // bytesPerFrame is 4 * 1024 = 4096.
        bytesPerSample = dstChannelCount * dstBitNum / 8;

        bytesPerFrame = bytesPerSample * dstSamplePerFrame;
        audioBuffer = ByteBuffer.allocate(bytesPerFrame);

        audioFrame.setSize(bytesPerFrame);
        audioFrame.setBuffer(audioBuffer);
        audioFrame.setOffset(0);
        return true;
    }

    @Override
    protected void onRelease() {
        audioDecodeProcessor.release();
        resample.release();
        byteBufferPool.release();
        byteArrayList.clear();

        audioDecodeProcessor = null;
        audioFrame = null;
        mediaFormat = null;
        srcLastFrameCount = -1;
    }

    @Override
    protected long getSourceDuration() {
        return audioDecodeProcessor.getDuration();
    }

    @Override
    protected AudioFrame getSourceFrame(long timeUs) {

        /**
         * 保证跟随时间戳来取音频帧，还要处理不足一帧的数据
         */

        /**
         * 非连续取帧时，清空缓存并重新定位解码位置
         */
        long frameCount = timeUs / dstTimeUsPerFrame;
        // E.g. at 21333 us per frame, a request for 42666 us gives frame 2. If the last frame
        // given was 1, the queued bytes are kept; otherwise the queue is dropped and the decoder
        // is sent to 2 * 21333 us.
        if (frameCount - srcLastFrameCount != 1) {
            byteArrayList.clear();
            srcLastFrameCount = frameCount - 1;
            audioDecodeProcessor.seekTo(dstTimeUsPerFrame * frameCount);
        }


        /**
         * 持续解码并重采样，直到凑满一帧数据或解码结束
         */
        while (byteArrayList.size() < bytesPerFrame) {
            // A negative presentation time marks the end of the source. That stops the loop even
            // if less than one frame is queued.
            audioDecodeProcessor.nextFrame(bufferFrame);
            if (bufferFrame.getSize() > 0) {
                /**
                 * 重采样后的数据存储在字节链表中
                 */
                ByteBuffer byteBuffer = byteBufferPool.acquire(bufferFrame.getSize(), false);
                byteBuffer.clear();
                byteBuffer.put(bufferFrame.getBuffer());
                int length = resample.resample(byteBuffer.array(), bufferFrame.getSize());
                // length is the byte count the resampler reports for this input; a pooled buffer
                // of that size receives the converted samples before they are queued.
                ByteBuffer buffer = byteBufferPool.acquire(length, false);
                resample.read(buffer.array(), length);
                byteArrayList.add(buffer.array());

                byteBufferPool.release(byteBuffer);
                byteBufferPool.release(buffer);
            }
            if (bufferFrame.getPresentationTime() < 0) {
                break;
            }
        }

        /**
         * 从字节链表中取出一帧数据，数据不足时填充静音
         */
        if (byteArrayList.size() >= bytesPerFrame) {
            // Exactly one frame is copied out and removed from the queue; any surplus stays queued
            // for the next contiguous request.
            byteArrayList.toNativeArray(audioBuffer.array(), 0, bytesPerFrame);
            byteArrayList.remove(0, bytesPerFrame);
        } else {
            // Silence covers the end of stream and a short queue, so the caller always receives a
            // full-size frame.
            for (int i = 0; i < audioBuffer.array().length; i++) {
                audioBuffer.array()[i] = 0x00;
            }
        }

        // The frame time is offset by the track's start time, while timeUs itself is the position
        // used to seek within the source.
        audioFrame.setPresentationTime(getStartTime() + timeUs);
        audioFrame.setVolume(volume);
        srcLastFrameCount = frameCount;
        // Resets position and limit so the consumer reads the whole buffer from index 0.
        audioBuffer.clear();
        return audioFrame;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public MediaFormat getTrackFormat() {
        return mediaFormat;
    }

}
