package com.fenvolin.videolib.ffmpeg;

import android.media.MediaExtractor;
import android.media.MediaFormat;

/**
 * The library's bridge to FFmpeg. A file is probed through the platform's extractor (one file at a
 * time, between initVideoFormat and releaseVideoFormat); a command is handed on to FFmpeg
 * (FFMpegNative).
 */
public class FFMpegBridge {
    private static MediaExtractor extractor;
    private static String path;

    /** Opens the file; the find calls then read its tracks. */
    public static synchronized void initVideoFormat(String videoPath) {
        releaseVideoFormat();
        path = videoPath;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
            extractor.release();
            extractor = null;
        }
    }

    /** The first audio track, or null when there is none (or no file open). */
    public static synchronized <T extends AVInfo> T findAudioInfo(Class<T> type) {
        return find(type, "audio/");
    }

    /** The first video track, or null when there is none (or no file open). */
    public static synchronized <T extends AVInfo> T findVideoInfo(Class<T> type) {
        return find(type, "video/");
    }

    public static synchronized void releaseVideoFormat() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /** Runs an ffmpeg command line; 0 on success. */
    public static int ffmpegRun(String cmd) {
        if (cmd == null || cmd.trim().isEmpty()) {
            return -1;
        }
        return FFMpegNative.run(cmd.trim().split("\\s+"));
    }

    private static <T extends AVInfo> T find(Class<T> type, String kind) {
        if (extractor == null) {
            return null;
        }
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith(kind)) {
                continue;
            }
            T info;
            try {
                info = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            info.path = path;
            info.codec_name = mime.substring(kind.length());
            // a track the platform names but cannot decode has an unknown format
            info.format = info.codec_name.isEmpty() || info.codec_name.equals("unknown") ? -1 : i;
            info.time_base_num = 1;
            info.time_base_den = 1000000;
            info.duration_ts = getLong(format, MediaFormat.KEY_DURATION);
            info.duration = info.duration_ts / 1000000f;
            info.bitrate = getInt(format, MediaFormat.KEY_BIT_RATE);
            info.width = getInt(format, MediaFormat.KEY_WIDTH);
            info.height = getInt(format, MediaFormat.KEY_HEIGHT);
            info.r_frame_rate = info.avg_frame_rate = getInt(format, MediaFormat.KEY_FRAME_RATE);
            info.nb_frames = (long) (info.duration * info.avg_frame_rate);
            info.profile = getInt(format, MediaFormat.KEY_PROFILE);
            info.level = getInt(format, MediaFormat.KEY_LEVEL);
            info.channels = getInt(format, MediaFormat.KEY_CHANNEL_COUNT);
            info.sample_rate = getInt(format, MediaFormat.KEY_SAMPLE_RATE);
            return info;
        }
        return null;
    }

    private static int getInt(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : 0;
    }

    private static long getLong(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getLong(key) : 0;
    }
}
