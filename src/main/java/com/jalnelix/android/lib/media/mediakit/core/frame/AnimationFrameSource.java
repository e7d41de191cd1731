/*
 * Serves as the FrameSeeker for the first audio track of one source. onPrepare opens the extractor
 * and a 16-bit decoder for that track, createFrame pulls decoded PCM into a byte list until one
 * frame's worth is buffered, and onSeekDelta repositions the extractor when a request is not the
 * next step. The extractor, decoder, pcm, inputDone and skipUntilUs form shared state that a seek
 * resets together. Samples reach the spec's rate and channel count by picking the nearest sample,
 * with no filtering.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameSeeker;
import com.jalnelix.android.lib.media.mediakit.core.source.AnimationSource;
import com.jalnelix.android.lib.media.mediakit.util.ByteArrayList;
import com.jalnelix.android.lib.media.mediakit.util.BufferUtil;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;

/**
 * Decodes the sound track of a source into frames of the spec's PCM (16-bit, its rate and
 * channels): one frame per step of getFrameInterval() ms, from the position last sought.
 */
public class AnimationFrameSource extends FrameSeeker<AudioFrame> {
    private final AnimationSource source;
    private final AudioSpec spec;
    private final ByteArrayList pcm = new ByteArrayList();
    private MediaExtractor extractor;
    private AudioDecoder decoder;
    private int sampleRate;
    private int channelCount;
    /**
     * Track length in ms, taken from the format's microseconds; 0 when the format gives none, and
     * returned as the maximum position.
     */
    private int duration;
    private boolean inputDone;
    /**
     * Output earlier than this time in microseconds is dropped; a seek sets it because the
     * extractor lands on the previous sync sample, before the requested position.
     */
    private long skipUntilUs;

    public AnimationFrameSource(AnimationSource source, AudioSpec spec) {
        this.source = source;
        this.spec = spec;
    }

    @Override
    protected boolean onPrepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(source.getPath());
            // Only the first track whose mime starts with audio/ is selected; its rate and channel
            // count describe the PCM that createFrame reads.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) {
                    continue;
                }
                extractor.selectTrack(i);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                duration = format.containsKey(MediaFormat.KEY_DURATION)
                        ? (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
                AudioDecoderConfig.Builder builder = new AudioDecoderConfig.Builder()
                        .setMimeType(mime).setSampleRate(sampleRate).setChannelCount(channelCount)
                        .setSampleBit(16);
                if (format.containsKey("csd-0")) {
                    builder.setCsd0(BufferUtil.getByte(format.getByteBuffer("csd-0")));
                }
                if (format.containsKey("csd-1")) {
                    builder.setCsd1(BufferUtil.getByte(format.getByteBuffer("csd-1")));
                }
                decoder = new AudioDecoder(builder.build());
                decoder.prepare();
                return true;
            }
        } catch (Exception e) {
            LogUtils.warn(e);
        }
        // Reached when no audio track was found or a step threw; the extractor is released before
        // false is returned.
        extractor.release();
        return false;
    }

    @Override
    protected void onRelease() {
        decoder.release();
        extractor.release();
    }

    @Override
    protected void onSeek(int ms) {
    }

    /**
     * The next frame in order is decoded on; any other position seeks the extractor.
     */
    @Override
    protected void onSeekDelta(int delta, int ms) {
        // A delta of exactly one step, e.g. 20 ms when getFrameInterval() is 20, means the next
        // frame in order, which decoding already continues to; any other delta, backwards or
        // skipping, seeks.
        if (delta == getStepMs()) {
            return;
        }
        extractor.seekTo(ms * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // A decoder that has run still holds data from the old position, so it is flushed, and the
        // buffered PCM and the end-of-input flag are reset with it.
        if (decoder.getState() == CodecState.RUNNING || decoder.getState() == CodecState.END) {
            decoder.flush();
        }
        pcm.clear();
        inputDone = false;
        skipUntilUs = ms * 1000L;
    }

    @Override
    protected boolean isEndOfStream() {
        // The end comes only once the decoder has put out its end of stream and every buffered
        // byte has been handed out.
        return decoder.getState() == CodecState.END && pcm.size() == 0;
    }

    @Override
    protected int getStepMs() {
        return spec.getFrameInterval();
    }

    @Override
    protected int getMaxPosition() {
        return duration;
    }

    @Override
    protected AudioFrame createFrame() {
        // Worked case: a 4096-byte, 2-channel, 44100 Hz spec gives 1024 output samples; with a
        // 48000 Hz mono source, inSamples is 1024*48000/44100 = 1114, and needed is 1114*1*2 =
        // 2228 bytes.
        int outSamples = spec.getFrameSize() / 2 / spec.getChannelCount();
        int inSamples = (int) ((long) outSamples * sampleRate / spec.getSampleRate());
        int needed = inSamples * channelCount * 2;
        // Decodes until enough bytes are buffered or the decoder has ended; at the end, fewer
        // bytes than needed may be taken.
        while (pcm.size() < needed && decoder.getState() != CodecState.END) {
            decodeStep();
        }
        byte[] in = new byte[Math.min(needed, pcm.size())];
        pcm.toNativeArray(in, 0, in.length);
        // Consumed bytes are removed from the front, so leftover PCM starts the next frame.
        pcm.remove(0, in.length);

        AudioFrame frame = AudioFrame.create(spec.getFrameSize());
        ByteBuffer out = frame.getBuffer();
        // Nearest sample in time, first channels kept; past the decoded end it is silence.
        for (int i = 0; i < outSamples; i++) {
            int src = (int) ((long) i * sampleRate / spec.getSampleRate());
            for (int c = 0; c < spec.getChannelCount(); c++) {
                // Byte offset of the source sample; extra output channels repeat the last source
                // channel, so mono to stereo copies channel 0 into both, and the two bytes are
                // copied in order.
                int at = (src * channelCount + Math.min(c, channelCount - 1)) * 2;
                int to = (i * spec.getChannelCount() + c) * 2;
                // The at + 1 < in.length check covers a short final frame, whose missing samples
                // are written as zeros.
                out.put(to, at + 1 < in.length ? in[at] : 0);
                out.put(to + 1, at + 1 < in.length ? in[at + 1] : 0);
            }
        }
        return frame;
    }

    private void decodeStep() {
        // Each step feeds at most one input buffer and reads at most one output buffer, so
        // createFrame's loop calls it repeatedly.
        if (!inputDone) {
            decoder.feedInputBuffer();
            CodecBuffer input = decoder.peekInputBuffer();
            if (input != null) {
                ByteBuffer buffer = input.getBuffer();
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                // readSampleData returns a negative size after the last sample; an empty buffer
                // with the end-of-stream flag is then queued once, and input stops.
                if (size < 0) {
                    inputDone = true;
                    input.getBufferInfo().set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    input.getBufferInfo().set(0, size, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
                decoder.submitInputBuffer();
            }
        }
        decoder.readOutputBuffer();
        CodecBuffer output = decoder.peekOutputBuffer();
        if (output != null) {
            MediaCodec.BufferInfo info = output.getBufferInfo();
            // Buffers timed before the sought position are released without being kept.
            if (info.presentationTimeUs >= skipUntilUs) {
                byte[] data = new byte[info.size];
                ByteBuffer buffer = output.getBuffer();
                buffer.position(info.offset);
                buffer.get(data);
                pcm.add(data);
            }
            // The buffer goes back to the codec without rendering, since its PCM has already been
            // copied out.
            decoder.releaseOutputBuffer(false);
        }
    }
}
