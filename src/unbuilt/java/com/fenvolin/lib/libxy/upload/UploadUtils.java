/*
 * Checks a local video path, adds a row for it to the external MediaStore video table, then passes
 * the file to the upload delegate in XYConfig and returns its handle. Path errors go to the
 * callback with code -1 and return null. A missing delegate throws instead. MediaStore failures
 * are only logged and do not stop the upload.
 */
package com.fenvolin.lib.libxy.upload;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.fenvolin.lib.libxy.XYConfig;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.io.File;

/**
 * 视频上传的工具类
 */
public class UploadUtils {

    /**
     * @param context     上下文
     * @param filePath    文件路径
     * @param scope       scope
     * @param callBack    回调
     */
    public static IRequester uploadFile(Context context, String filePath, String scope, IUploadCallback callBack) {

        if (filePath == null || filePath.isEmpty()) {
            if (callBack != null) {
                callBack.onFail(-1, new Exception("文件路径错误 path " + filePath));
            }
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            if (callBack != null) {
                callBack.onFail(-1, new Exception("文件路径错误 path " + filePath));
            }
            return null;
        }

        try {
            long duration = VideoUtils.getVideoDuration(filePath);
            insertVideoToMediaStore(context, filePath, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This check comes after the MediaStore insert, so the row is added even when the
        // exception below is thrown.
        if (XYConfig.INSTANCE.getUploadRequestDelegate() == null) {
            throw new RuntimeException("请通过VConfig.getInstance().setUploadRequestDelegate()设置上传实现，回传的JSONObject中包含vid,thumbnail,uid,scope四个值");
        }

        // The callback goes to the delegate unchanged, so completion, failure and progress calls
        // come from the delegate's implementation.
        IRequester iRequester = XYConfig.INSTANCE.getUploadRequestDelegate().sendRequest(context, scope, file, callBack);

        return iRequester;
    }


    private static void insertVideoToMediaStore(Context context, String videoPath, long duration) {
        long createTime = System.currentTimeMillis();
        // One millisecond timestamp goes straight into DATE_TAKEN. initCommonContentValues divides
        // it by 1000 for DATE_ADDED and DATE_MODIFIED.
        ContentValues values = initCommonContentValues(videoPath, createTime);
        values.put(MediaStore.Video.Media.DATE_TAKEN, createTime);
        // The duration is multiplied by 1000 before it goes into DURATION. A value of 0 or less
        // leaves the column unset.
        if (duration > 0) {
            values.put(MediaStore.Video.Media.DURATION, duration * 1000);
        }
        values.put(MediaStore.Video.Media.MIME_TYPE, getVideoMimeType(videoPath));
        // 插入到相册
        PrivacyProxyResolver.Proxy.insert(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues initCommonContentValues(String path, long updateTime) {
        ContentValues values = new ContentValues();
        File f = new File(path);
        // getTimeWrap swaps a non-positive time for the current time; the result is then cut from
        // milliseconds to seconds, e.g. 5500 becomes 5.
        long time = getTimeWrap(updateTime) / 1000;
        // The Images column constants are used for a video row. They resolve to the shared
        // MediaColumns names.
        values.put(MediaStore.Images.ImageColumns.TITLE, f.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, time);
        values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, f.length());
        return values;
    }


    private static String getVideoMimeType(String path) {
        String lowerPath = path.toLowerCase();
        // The match is on the lowercased suffix and needs no dot, so "a.MP4" and "clipmp4" both
        // give video/mp4. Any extension not listed also falls back to video/mp4.
        if (lowerPath.endsWith("mp4") || lowerPath.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (lowerPath.endsWith("3gp")) {
            return "video/3gpp";
        }
        return "video/mp4";
    }

    private static long getTimeWrap(long time) {
        if (time <= 0) {
            return System.currentTimeMillis();
        }
        return time;
    }
}
