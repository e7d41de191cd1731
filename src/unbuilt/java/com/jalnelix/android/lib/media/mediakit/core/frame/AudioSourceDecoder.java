/*
 * Decodes the audio track of an AudioSource and serves it as fixed-size resampled AudioFrames.
 * onAvailable must run first: it returns false when the source has no audio, otherwise it builds
 * the extractor, an AudioDecoder configured from the source, the resampler and one reusable output
 * frame. onNextFrame pumps extractor to decoder to resampler until a full frame is buffered or the
 * decoder ends, and onRenderFrame copies that frame into the shared AudioFrame. Seeks may
 * reposition the extractor and flush both stages, and a decoder format change can replace the
 * resampler.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.core.codec.AudioDecoderConfig;
import com.jalnelix.android.lib.media.mediakit.core.codec.Codec;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecBuffer;
import com.jalnelix.android.lib.media.mediakit.core.codec.CodecState;
import com.jalnelix.android.lib.media.mediakit.core.source.AudioSource;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

public class AudioSourceDecoder extends FrameDecoder<AudioFrame> {
    private final AudioResampleConfig audioFrameSampleConfig;
    private AudioDecoder audioDecoder;
    /**
     * Single frame reused for every render, so its contents change on the next call; it is
     * recycled only in onRelease.
     */
    private AudioFrame audioFrame;
    private final AudioSource audioSource;
    private AudioSourceExtractor frameExtractor;
    private AudioFrameResample frameResample;

    public AudioSourceDecoder(AudioSource audioSource, AudioResampleConfig sampleConfig) {
        this.audioSource = audioSource;
        this.audioFrameSampleConfig = sampleConfig;
    }

    protected void onSeekFrame(int spanTimeMs, int seekTimeMs) {
        // Only reposition the extractor when the seek is backwards or further than two frames ahead
        if (spanTimeMs < 0 || spanTimeMs >= getFrameDurationMs() * 2) {
            // With 23 ms frames, a jump of -10 ms or of 46 ms or more seeks; a jump of 30 ms only
            // decodes forward through onNextFrame.
            this.frameExtractor.seekToPreSync(seekTimeMs);
            // Decoder and resampler are flushed after the seek so no audio from before the jump
            // survives in either stage.
            this.audioDecoder.flush();
            this.frameResample.flush();
        }
        onNextFrame(seekTimeMs);
    }

    protected AudioFrame onRenderFrame() {
        // If fewer than a full frame of bytes remain, readFrame clears the frame instead.
        this.frameResample.readFrame(this.audioFrame);
        return this.audioFrame;
    }

    protected void onNextFrame(int timeMs) {
        // Each pass feeds at most one compressed sample and drains at most one decoded buffer.
        while (this.audioDecoder.getState() != CodecState.END) {
            this.audioDecoder.dequeueInputBuffer();
            CodecBuffer decodeBuffer = this.audioDecoder.getInputBuffer();
            if (decodeBuffer != null) {
                this.frameExtractor.extractFrame(decodeBuffer.getBuffer(), decodeBuffer.getBufferInfo());
                // advance moves the extractor past the sample just copied, so the next pass reads
                // the following one.
                this.frameExtractor.advance();
                this.audioDecoder.queueInputBuffer();
            }
            this.audioDecoder.dequeueOutputBuffer();
            CodecBuffer audioBuffer = this.audioDecoder.getOutputBuffer();
            if (audioBuffer != null) {
                this.frameResample.addBuffer(audioBuffer.getBuffer(), audioBuffer.getBufferInfo());
                this.audioDecoder.releaseOutputBuffer();
                // Stops as soon as one frame is ready; extra decoded bytes stay in the resampler
                // for later calls.
                if (this.frameResample.isCanRead()) {
                    return;
                }
            }
        }
    }

    public int getFrameDurationMs() {
        return this.audioFrameSampleConfig.getFrameDurationMs();
    }

    protected int getDurationMs() {
        return this.audioSource.getDurationMs();
    }

    protected boolean isInternalEndFrame() {
        // Ended only when the decoder is finished and the resampler cannot fill a complete frame;
        // bytes short of a full frame do not keep the stream going.
        return this.audioDecoder.getState() == CodecState.END && !this.frameResample.isCanRead();
    }

    protected void onRelease() {
        this.audioDecoder.release();
        this.frameExtractor.release();
        this.frameResample.release();
        // The shared frame is recycled last, after the stages that write into it are released.
        this.audioFrame.recycle();
    }

    protected boolean onAvailable() {
        if (!this.audioSource.hasAudio()) {
            return false;
        }
        this.frameExtractor = new AudioSourceExtractor(this.audioSource);
        AudioDecoderConfig.Builder builder = new AudioDecoderConfig.Builder();
        builder.setChannelCount(this.audioSource.getAudioChannelCount());
        builder.setMimeType(this.audioSource.getAudioMimeType());
        builder.setSampleRate(this.audioSource.getAudioSampleRate());
        builder.setSampleBit(this.audioSource.getAudioSampleBit());
        builder.setCsd0Array(this.audioSource.getAudioCsd0Array());
        builder.setCsd1Array(this.audioSource.getAudioCsd1Array());
        this.audioDecoder = new AudioDecoder(builder.build());
        this.audioDecoder.prepare();
        this.audioDecoder.setFormatChangeListener(new Codec.OnOutputFormatChangeListener() {
            public void onOutputFormat(MediaFormat format) {
                int channelCount = MediaFormatUtils.getInteger(format, "channel-count");
                int sampleBit = MediaFormatUtils.getAudioSampleBit(format);
                int sampleRate = MediaFormatUtils.getInteger(format, "sample-rate");
                // Non-positive values fall back to the source's own description.
                if (channelCount <= 0) {
                    channelCount = AudioSourceDecoder.this.audioSource.getAudioChannelCount();
                }
                if (sampleBit <= 0) {
                    sampleBit = AudioSourceDecoder.this.audioSource.getAudioSampleBit();
                }
                if (sampleRate <= 0) {
                    sampleRate = AudioSourceDecoder.this.audioSource.getAudioSampleRate();
                }
                // The decoder output differs from the source description, so rebuild the resampler
                if (AudioSourceDecoder.this.audioSource.getAudioChannelCount() != channelCount || AudioSourceDecoder.this.audioSource.getAudioSampleBit() != sampleBit || AudioSourceDecoder.this.audioSource.getAudioSampleRate() != sampleRate) {
                    if (AudioSourceDecoder.this.frameResample != null) {
                        // The old resampler's native resources are freed before it is replaced,
                        // and its buffered bytes are dropped with it.
                        AudioSourceDecoder.this.frameResample.release();
                    }
                    AudioSourceDecoder.this.frameResample = new AudioFrameResample(channelCount, sampleBit, sampleRate, AudioSourceDecoder.this.audioFrameSampleConfig);
                }
            }
        });
        // The default resampler assumes the decoder outputs exactly what the source describes.
        this.frameResample = new AudioFrameResample(this.audioSource, this.audioFrameSampleConfig);
        // Sized to one target frame so readFrame's block always fits.
        this.audioFrame = AudioFrame.obtain(this.audioFrameSampleConfig.getFrameByteCount());
        return true;
    }
}
