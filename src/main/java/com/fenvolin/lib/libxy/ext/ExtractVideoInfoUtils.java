/*
 * Wraps one MediaMetadataRetriever opened on a local video file to read its width, height,
 * rotation, duration and frames. The constructor checks the path, opens the retriever and caches
 * the duration. extractFrame(long) uses that cached duration as its upper bound. Every getter
 * queries the same retriever, so release() belongs after all other calls.
 */
package com.fenvolin.lib.libxy.ext;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fenvolin.lib.libxy.XYLibrary;

import java.io.File;

/**
 * 视频信息提取的工具类
 * 基于 android.media.MediaMetadataRetriever
 */
public class ExtractVideoInfoUtils {

    private MediaMetadataRetriever mMetadataRetriever;
    private long durationMs = 0;

    /**
     * Throws for an empty or missing path. The duration in milliseconds is read once here, and
     * durationMs stays 0 if it is absent.
     */
    public ExtractVideoInfoUtils(String path) {

        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must be not null !");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("path file   not exists !");
        }

        mMetadataRetriever = new MediaMetadataRetriever();
        // XYLibrary.app supplies the Context used to open the file Uri.
        mMetadataRetriever.setDataSource(XYLibrary.app, Uri.fromFile(file));
        String timeLength = getVideoLength();
        if (!TextUtils.isEmpty(timeLength)) {
            durationMs = Long.valueOf(timeLength);
        }
    }


    public int getVideoWidth() {

        String width = mMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // Width, height and getRotation each return 0 when the key is absent or not an integer. A
        // parse error is only logged.
        int widthValue = 0;
        if (!TextUtils.isEmpty(width)) {
            try {
                widthValue = Integer.valueOf(width);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return widthValue;
    }

    public int getVideoHeight() {
        String height = mMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        int heightValue = 0;
        if (!TextUtils.isEmpty(height)) {
            try {
                heightValue = Integer.valueOf(height);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return heightValue;
    }

    public int getRotation() {
        // TODO 旋转角度   可能为空，甚至出现异常
        String rotation = mMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        int rotationValue = 0;
        if (!TextUtils.isEmpty(rotation)) {
            try {
                rotationValue = Integer.valueOf(rotation);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return rotationValue;
    }


    public Bitmap extractFrame() {
        return mMetadataRetriever.getFrameAtTime();
    }

    public Bitmap extractFrame(long startTimeMs) {

        Bitmap bitmap = null;
        // Tries one frame per second, from startTimeMs up to durationMs, until one decodes. With a
        // start of 2000 and a duration of 4500 it tries 2000, 3000 and 4000. It returns null if
        // every try fails or if the start is already at or past the duration.
        for (long time = startTimeMs; time < durationMs; time += 1000) {
            // The retriever takes microseconds, hence time * 1000. OPTION_CLOSEST_SYNC returns the
            // sync frame nearest that time, which may not be at the exact position.
            bitmap = mMetadataRetriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap != null) {
                break;
            }
        }
        return bitmap;
    }


    public String getVideoLength() {
        // 视频时长
        return mMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public int getVideoDegree() {
        int digree = 0;
        // Reads the same rotation key as getRotation, but only on API 17 and up; below that it
        // returns 0. Here a non-numeric value is not caught, so NumberFormatException reaches the
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String degree = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (!TextUtils.isEmpty(degree)) {
                digree = Integer.valueOf(degree);
            }
        }
        return digree;
    }


    public void release() {

        // An IOException from release() is only logged.
        if (mMetadataRetriever != null) {
            try {
                mMetadataRetriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
