/*
 * Declares a Record that takes video frames through updateVideoFrame, as a texture id and a
 * timestamp. Before that it is given an output path or file, a video size, an EGLContext and a
 * speed. MediaRecordCallBack reports start, progress time, success with the saved path, cancel and
 * failure.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.opengl.EGLContext;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.File;
import java.io.IOException;

public interface MediaRecord extends Record {
    String RECORD_DIR = "camera_record";

    void setRecordPath(String savePath);

    void setRecordFile(File file);

    void setVideoSize(int videoWidth, int videoHeight);

    void setEGLContext(EGLContext eglContext);

    void setRecordSpeed(float recordSpeed);

    float getRecordSpeed();

    void setMediaRecordCallBack(MediaRecordCallBack recordCallBack);

    void updateVideoFrame(int videoTexture, long timestamp);

    public interface MediaRecordCallBack {
        void onRecordStart(MediaRecord mediaRecord);

        void onRecordProcess(MediaRecord mediaRecord, long currentTimeUs);

        void onRecordSuccess(MediaRecord mediaRecord, long currentTimeUs, String path);

        void onRecordCancel(MediaRecord mediaRecord);

        void onRecordFail(MediaRecord mediaRecord, Exception e);
    }

    /**
     * Creates an empty .mp4 named record_ plus the current millis and a random suffix in the app's
     * external files subdirectory RECORD_DIR, and returns its absolute path, or null when creation
     * throws IOException.
     */
    static String createNewFile() {
        try {
            File cacheFile = File.createTempFile("record_" + System.currentTimeMillis(), ".mp4",
                    MediaKit.getAppContext().getExternalFilesDir(RECORD_DIR));
            return cacheFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
