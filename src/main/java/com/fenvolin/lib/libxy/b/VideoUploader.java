/*
 * Starts a video upload. The path is checked, the file is registered in the shared video media
 * store so it shows in the gallery, and the upload itself is handed to the factory held by
 * XYLibrary.INSTANCE. A bad path reports code -1 to the listener and returns null instead of
 * throwing, while a missing factory throws. Any exception from the media-store step is caught, so
 * it does not stop the upload.
 */
package com.fenvolin.lib.libxy.b;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.fenvolin.lib.libxy.XYLibrary;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.io.File;

/**
 * 视频上传统一管理类。
 */

public class VideoUploader {

    /**
     * 上传视频
     */
    public static CompletionCallback upload(Context context, String file, String scope, UploadListener listener) {
        // The error goes to the listener only when one is given. Callers must handle a null return
        // either way.
        if (file == null || file.isEmpty()) {
            if (listener != null) {
                listener.onError(-1, new Exception("文件路径错误 path " + file));
            }
            return null;
        }
        final File videoFile = new File(file);
        if (!videoFile.exists()) {
            if (listener != null) {
                listener.onError(-1, new Exception("文件路径错误 path " + file));
            }
            return null;
        }
        /**
         * 视频文件不在媒体库中，添加到媒体库中，用户可以在相册中查找到视频。
         */
        try {
            // MediaDuration gives whole seconds, rounded. insertIntoMediaStore turns them back
            // into milliseconds.
            insertIntoMediaStore(context, file, MediaDuration.getDurationSeconds(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The factory is checked only after the media-store insert, so the video is still
        // registered even when the upload cannot start.
        if (XYLibrary.INSTANCE.getFactory() == null) {
            throw new RuntimeException("请通过VConfig.getInstance().setUploadRequestDelegate()设置上传实现，回传的JSONObject中包含vid,thumbnail,uid,scope四个值");
        }
       return XYLibrary.INSTANCE.getFactory().create(context, scope, videoFile, listener);
    }

    /**
     * DATE_TAKEN is stored in milliseconds, while buildMediaValues stores DATE_ADDED and
     * DATE_MODIFIED in seconds. The duration is written only when positive, e.g. 12 s becomes
     * 12000.
     */
    private static void insertIntoMediaStore(Context context, String path, long durationSeconds) {
        long now = System.currentTimeMillis();
        final ContentValues values = buildMediaValues(path, now);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        if (durationSeconds > 0) {
            values.put(MediaStore.Video.Media.DURATION, durationSeconds * 1000);
        }
        values.put(MediaStore.Video.Media.MIME_TYPE, guessMimeType(path));

        PrivacyProxyResolver.Proxy.insert(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues buildMediaValues(String path, long timestampMillis) {
        final ContentValues values = new ContentValues();
        File target = new File(path);
        // validTimeOrNow swaps a zero or negative time for the current time.
        final long validTimestamp = validTimeOrNow(timestampMillis);
        values.put(MediaStore.MediaColumns.TITLE, target.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, validTimestamp / 1000);
        values.put(MediaStore.MediaColumns.DATE_ADDED, validTimestamp / 1000);
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        return values;
    }

    /**
     * Only the suffix is checked, without case: "clip.MP4" gives video/mp4 and ".3gp" gives
     * video/3gpp. Anything else, such as ".mov", falls back to video/mp4.
     */
    private static String guessMimeType(String path) {
        String pathLower = path.toLowerCase();
        if (pathLower.endsWith("mp4") || pathLower.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (pathLower.endsWith("3gp")) {
            return "video/3gpp";
        }
        return "video/mp4";
    }

    private static long validTimeOrNow(long timestampMillis) {
        return timestampMillis <= 0 ? System.currentTimeMillis() : timestampMillis;
    }

}
