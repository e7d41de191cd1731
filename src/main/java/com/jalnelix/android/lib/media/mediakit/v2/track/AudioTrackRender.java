/*
 * Base for audio renders: it fixes the render type to audio and holds the PCM layout (channels,
 * sample rate, bits, samples per frame), from which it derives the time between frames.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;

/**
 * 音频渲染器，来自于音频轨道的数据渲染器
 */
public abstract class AudioTrackRender
        extends BaseTrackRender<AudioTrack, AudioFrame, AudioFrameTransform> {
    private int channelCount = 2;               // 音频通道，默认PCM双通道
    private int sampleRate = 44100;             // 采样率
    private int bitNum = 16;                    // 采样位数
    private int samplePerFrame = 1024;         // 每帧的采样点数量

    public AudioTrackRender() {
        super(Track.AUDIO_TYPE);
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitNum() {
        return bitNum;
    }

    public int getSamplePerFrame() {
        return samplePerFrame;
    }

    @Override
    public long getFrameInterval() {
        // Computed in int microseconds and then widened: with the defaults, 1024 * 1000000 / 44100
        // = 23219 µs, and the fraction is dropped.
        return samplePerFrame * 1000000 / sampleRate;
    }
}
