/*
 * Sends each analytics event under the single id 2101, with the event name as arg1 and the string
 * arguments copied into a new map, through WDUT.
 */
package com.fenvolin.videolib.util;

import com.fenvolin.videolib.ffmpeg.AVInfo;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's statistics events, handed to the analytics library.
 */
public class VideoUTUtil {
    public static final int EVENT_ID = 2101;

    public static void commitUt(String name, Map<String, String> args) {
        // The copy widens the map to Object values and leaves the caller's map unshared.
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(EVENT_ID).setArg1(name)
                .setArgs(new HashMap<String, Object>(args)).build());
    }

    public static void commitErrorTrace(Throwable e) {
        Map<String, String> args = new HashMap<>(1);
        // The whole stack trace goes into one string argument.
        args.put("trace", android.util.Log.getStackTraceString(e));
        commitUt("error_trace", args);
    }

    public static void commitSelectVideoInfo(AVInfo videoInfo, AVInfo audioInfo) {
        Map<String, String> args = new HashMap<>();
        // A null info leaves its keys out; with both null, the event still goes out with no
        // arguments.
        if (videoInfo != null) {
            args.put("video_codec", videoInfo.codec_name);
            args.put("video_size", videoInfo.width + "x" + videoInfo.height);
            // When FFMpegBridge filled the info, this is seconds as a float, e.g. "12.5".
            args.put("video_duration", String.valueOf(videoInfo.duration));
            args.put("video_bitrate", String.valueOf(videoInfo.bitrate));
        }
        if (audioInfo != null) {
            args.put("audio_codec", audioInfo.codec_name);
            args.put("audio_sample_rate", String.valueOf(audioInfo.sample_rate));
        }
        commitUt("select_video_info", args);
    }
}
