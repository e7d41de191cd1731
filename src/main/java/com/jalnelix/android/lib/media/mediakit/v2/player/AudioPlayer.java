package com.jalnelix.android.lib.media.mediakit.v2.player;

import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrackRender;

/**
 * 声道播放器接口
 * @see WDAudioPlayer
 */
interface AudioPlayer extends Player {
    /**
     * 获取声道
     *
     * @return
     */
    AudioTrack getAudioTrack();

    /**
     * 设置trackRender
     *
     * @param trackRender
     */
    void setTrackRender(AudioTrackRender trackRender);

    /**
     * 设置声道音量
     *
     * @param volume {@link android.media.AudioTrack#setStereoVolume(float, float)}
     */
    void setVolume(float volume);
}
