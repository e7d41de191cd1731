/*
 * Checks a local video path, registers the file in the external video collection, then hands it to
 * the upload delegate set on VConfig and returns that delegate's handle. A null, empty or
 * nonexistent path ends early with onFail(-1) and a null return. A failed gallery insert is only
 * printed, so the upload still goes ahead. The MediaStore row gets name, size, path and
 * second-based dates from initCommonContentValues, then date taken, duration and a MIME type
 * guessed from the file ending.
 */
package com.fenvolin.videolib.upload;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.fenvolin.videolib.VConfig;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.recorder.FileUtils;
import com.fenvolin.videolib.util.VideoUtils;

import java.io.File;

public class UploadUtils {
    /**
     * 视频文件上传
     * @param path 上传路径
     * @param iUploadCallback 上传回调
     * @return 上传请求句柄，可用于取消上传
     */
    public static IRequester uploadFile(Context context, String path, IUploadCallback iUploadCallback) {
        // The callback may be null. Either way the caller receives null and no request is sent.
        if (path == null || path.isEmpty()) {
            if (iUploadCallback != null)
                iUploadCallback.onFail(-1,new Exception("文件路径错误 path " + path));
            return null;
        }
        final File file = new File(path);
        if (!file.exists()) {
            if (iUploadCallback != null)
                iUploadCallback.onFail(-1,new Exception("文件路径错误 path " + path));
            return null;
        }

        //保存视频到sd卡相册
        try {
            long duration = VideoUtils.getVideoDuration(path);
            // Insertion runs before the delegate check, so with no delegate set the gallery entry
            // is still added before the exception below.
            insertVideoToMediaStore(context, path, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(VConfig.getInstance().uploadRequestDelegate != null) {
            return VConfig.getInstance().uploadRequestDelegate.sendRequest(context, VHelper.VIDEO_SCOPE, file, iUploadCallback);
        } else {
            throw new RuntimeException("请通过VConfig.getInstance().setUploadRequestDelegate()设置上传实现，回传的JSONObject中包含vid,thumbnail,uid,scope四个值");
        }
    }

    /**
     * 保存视频到系统相册
     *
     * @param context 上下文
     * @param filepath 保存的视频本地地址
     */
    private static void insertVideoToMediaStore(Context context, String filepath, long duration) {
        if(!FileUtils.checkFile(filepath)) {
            return;
        }
        long dateTaken = System.currentTimeMillis();
        ContentValues values = initCommonContentValues(filepath, dateTaken);
        values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(dateTaken));
        // The duration is multiplied by 1000, so 15 is stored as 15000. Zero or negative values
        // leave the column unset.
        if(duration > 0) {
            values.put(MediaStore.Video.Media.DURATION, duration * 1000);
        }
        values.put(MediaStore.Video.Media.MIME_TYPE, getVideoMimeType(filepath));
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues initCommonContentValues(String path,long timeStamp) {
        ContentValues values = new ContentValues();
        File file = new File(path);

        // Dates added and modified are stored in seconds while DATE_TAKEN keeps milliseconds; for
        // example, 5500 ms becomes 5.
        long dateModifiedSeconds = getTimeWrap(timeStamp) / 1000;
        values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModifiedSeconds);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateModifiedSeconds);
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        return values;
    }

    private static String getVideoMimeType(String filepath) {
        String defaultMimetype = "video/mp4";
        String path = filepath.toLowerCase();
        // Matches the lowercased suffix without needing a dot, so CLIP.3GP gives video/3gpp and
        // other endings such as mkv fall back to video/mp4.
        if (path.endsWith("mp4") || path.endsWith("mpeg4")) {
            return defaultMimetype;
        } else if (path.endsWith("3gp")) {
            return "video/3gpp";
        }
        return defaultMimetype;
    }


    private static long getTimeWrap(long timeStamp) {
        if(timeStamp <= 0) {
            return System.currentTimeMillis();
        } else {
            return timeStamp;
        }
    }
}
