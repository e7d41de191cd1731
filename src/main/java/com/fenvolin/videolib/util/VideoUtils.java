package com.fenvolin.videolib.util;

import com.fenvolin.lib.libxy.b.MediaDuration;

import java.io.File;
import java.io.IOException;

public class VideoUtils {
    /**
     * @return the video's length in whole seconds
     */
    public static int getVideoDuration(String path) throws IOException {
        return MediaDuration.getDurationSeconds(path);
    }

    /**
     * @return the file's length in bytes, as text
     */
    public static String getFileSizes(File file) {
        return String.valueOf(file.length());
    }
}
