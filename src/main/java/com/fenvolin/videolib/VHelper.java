/*
 * Global static settings for recording and upload: a debug flag, duration limits in milliseconds,
 * user credentials, the upload host and the share scope. initConfig overwrites the scope and
 * record limits from string extras of a launching Intent. getVideoUrlV3 builds upload addresses
 * from UPLOAD_HOST, so both rely on values being set before use.
 */
package com.fenvolin.videolib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qualator.framework.annotation.Export;

import java.io.File;

@Export
public class VHelper {


    /**
     * 是否需要打印视频信息
     */
    public static boolean VIDEO_INFO_DEBUG = false;


    /**
     * 是否需要打印视频信息
     */
    public static void setVideoInfoDebug(boolean videoInfoDebug) {
        VIDEO_INFO_DEBUG = videoInfoDebug;
    }

    public static String UPLOAD_ACTION = "android.intent.action.UPLOAD_BROADCAST";
    /**
     * In milliseconds, 2000 and 10000 by default. initConfig sets each of these together with the
     * matching record-cut limit below.
     */
    public static int RECORD_TIME_MIN = 2 * 1000;
    public static int RECORD_TIME_MAX = 10 * 1000;

    public static int minVideoDurationMs = 2 * 1000;
    /**
     * 180500 ms, which is three minutes plus 500 ms.
     */
    public static int maxVideoDurationMs = 180 * 1000 + 500;
    public static int minRecordCutDurationMs = 2 * 1000;
    public static int maxRecordCutDurationMs = 10 * 1000;

    /**
     * The signed-in user and token that an upload is sent with, and the upload server's address
     * (a setting the host gives).
     */
    public static String USER_ID = null;
    public static String TOKEN = null;
    public static String UPLOAD_HOST = null;

    /** The whole-file upload address, or the one of a part. */
    public static String getVideoUrlV3(boolean chunk) {
        // UPLOAD_HOST must be set first. If it is still null, string concatenation yields an
        // address starting with "null".
        return UPLOAD_HOST + (chunk ? "/video/v3/upload/part" : "/video/v3/upload");
    }

    //视频分享权限
    public static String VIDEO_SCOPE = null;

    public static void initConfig(Intent intent) {
        // Only non-empty extras override, so a missing key keeps the current value.
        if (!TextUtils.isEmpty(intent.getStringExtra("scope"))) {
            VIDEO_SCOPE = intent.getStringExtra("scope");
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("minRecordTime"))) {
            // Extras are whole seconds: "15" becomes 15000 ms in both fields through the chained
            // assignment. A non-numeric value makes parseInt throw NumberFormatException.
            minRecordCutDurationMs = RECORD_TIME_MIN = Integer.parseInt(intent.getStringExtra("minRecordTime")) * 1000;
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("maxRecordTime"))) {
            maxRecordCutDurationMs = RECORD_TIME_MAX = Integer.parseInt(intent.getStringExtra("maxRecordTime")) * 1000;
        }
    }

    /**
     * Same video_sdk_cache folder as VConfig.getVideoCacheDir; returns null when mkdirs fails.
     */
    public static File getVideoCacheDir(Context context) {
        File cache = new File(context.getCacheDir(), "video_sdk_cache");

        if (!cache.exists()) {
            if (!cache.mkdirs()) {
                return null;
            }
        }

        return cache;
    }

}
