/*
 * Declares the start, pause, stop control and the callbacks for joining recorded clips. It also
 * offers a helper that creates an empty temp .mp4, named from combine_ and the current millis, in
 * the app's camera_record external files dir.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import android.content.Context;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.File;
import java.io.IOException;

public interface CombineRecorder extends RecordControl {

    /**
     * Returns null when the file can't be created.
     */
    static String createTempFile() {
        try {
            Context context = MediaKit.getAppContext();
            File file = context.getExternalFilesDir("camera_record");
            return File.createTempFile("combine_" + System
                    .currentTimeMillis(), ".mp4", file).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    interface CombineRecorderListener {


        void onStart(CombineRecorder combineRecorder);


        /**
         * 进度[0,1]
         */
        void onProgress(CombineRecorder combineRecorder, float progress);

        /**
         * MediaCombiner passes its summed media time in microseconds as duration.
         */
        void onSuccess(CombineRecorder combineRecorder, long duration, String path);

        void onError(CombineRecorder combineRecorder, Exception e);

        void onStop(CombineRecorder combineRecorder);
    }
}
