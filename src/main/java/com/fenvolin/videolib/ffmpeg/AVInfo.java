/*
 * Serializable record of one media file's properties: container and stream timing, dimensions,
 * frame rates, codec and profile, audio channels and sample rate, plus a cost time and
 * modification time. It has public fields and no behavior.
 */
package com.fenvolin.videolib.ffmpeg;

import java.io.Serializable;

public class AVInfo implements Serializable {
    public String path;
    public float duration;
    public int format;
    public long bitrate;
    public int width;
    public int height;
    public float r_frame_rate;
    public float avg_frame_rate;
    /**
     * The time base is kept as a numerator and denominator pair rather than as one float.
     */
    public int time_base_num;
    public int time_base_den;
    public long duration_ts;
    public long start_time;
    public long nb_frames;
    public long size;
    public int level;
    public int profile;
    public int codec_id;
    public String codec_name;
    public String profile_name;

    public int channels;
    public int sample_rate;

    public int cost_time;
    public String modify_time;

}
