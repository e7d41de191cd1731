/*
 * Declares a recorder fed with OpenGL texture frames. The caller supplies an EGL context, frame
 * size and speed, then passes each texture with a timestamp to onFrame, and gets start, progress,
 * success, error and stop callbacks.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.content.Context;
import android.opengl.EGLContext;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.File;
import java.io.IOException;

public interface VideoRecorder extends Recorder {

    /**
     * Creates an empty .mp4 whose name starts with record_ and the current millis in the app's
     * camera_record external files dir; prints the IOException and returns null on failure.
     */
    static String createTempFile() {
        try {
            Context context = MediaKit.getAppContext();
            File file = context.getExternalFilesDir("camera_record");
            return File.createTempFile("record_" + System
                    .currentTimeMillis(), ".mp4", file).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    void setSpeed(float speed);

    void setSize(int width, int height);

    void onFrame(int textureId, long timestamp);

    void setEglContext(EGLContext eglContext);

    void setListener(VideoRecorderListener listener);

    interface VideoRecorderListener {


        void onStart(VideoRecorder videoRecorder);


        void onProgress(VideoRecorder videoRecorder, long duration);

        void onSuccess(VideoRecorder videoRecorder, long duration, String path);

        void onError(VideoRecorder videoRecorder, Exception e);

        void onStop(VideoRecorder videoRecorder);
    }
}
