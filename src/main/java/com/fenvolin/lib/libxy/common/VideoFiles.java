/*
 * Hands out new .mp4 paths, named by the current time, in a subfolder of the app's external cache,
 * creating the folder when needed.
 */
package com.fenvolin.lib.libxy.common;

import android.content.Context;

import java.io.File;

/**
 * 视频文件管理类
 * 产生的视频文件将都保存在apk的缓存目录中。
 */

public class VideoFiles {

    /**
     * @return 一个没有占用过的输出文件路径。
     */
    public static String newOutputPath(Context context) {
        File dir = new File(context.getExternalCacheDir().getAbsoluteFile(), "_xuanyuan");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = String.format("XYVideo_%s.mp4", System.currentTimeMillis());
        return dir + File.separator + path;
    }

}
