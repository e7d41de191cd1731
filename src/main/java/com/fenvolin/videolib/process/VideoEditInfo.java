/*
 * Serializable holder pairing a video path with a long time value; toString prints both, quoting
 * the time as though it were text.
 */
package com.fenvolin.videolib.process;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {

    //视频路径
    public String path;

    //视频的时间
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
