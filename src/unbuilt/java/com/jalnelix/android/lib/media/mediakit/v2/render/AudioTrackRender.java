/*
 * Audio mixing render that holds output parameters of 2 channels, 44100 Hz, 16-bit depth and 1024
 * samples per frame and derives the frame duration from them; preparing, mixing and releasing are
 * left to subclasses.
 */
package com.jalnelix.android.lib.media.mediakit.v2.render;

import com.jalnelix.android.lib.media.mediakit.v2.frame.AudioFrame;

/**
 * 音轨渲染器
 *
 * @see TrackRender
 */

public abstract class AudioTrackRender extends BaseTrackRender<AudioTrack2, AudioFrame, TrackTransform> {
    //输出音轨数量
    private int channels = 2;
    //采样率
    private int sampleRate = 44100;
    //采样精度
    private int bitDepth = 16;
    //采样帧
    private int samplesPerFrame = 1024;

    public AudioTrackRender() {
        super(Track.TRACK_AUDIO);
    }

    /**
     * 输出音轨数量 2为立体声
     *
     * @return
     */
    public int getChannels() {
        return channels;
    }

    /**
     * 采样率
     *
     * @return
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 采样精度
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * 帧间隔 单位微妙
     *
     * @return
     */
    @Override
    public long getFrameDuration() {
        // Integer microseconds: 1024 * 1000000 / 44100 gives 23219.
        return samplesPerFrame * 1000000 / sampleRate;
    }
}
