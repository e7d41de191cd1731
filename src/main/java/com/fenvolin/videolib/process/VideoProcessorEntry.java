/*
 * A builder-style launcher. Chained setters store duration limits, a video path, a source tag and
 * a transcode flag, each returning this. start then copies them into a Bundle and opens the given
 * activity class from the stored activity, expecting a result under request code 1000.
 */
package com.fenvolin.videolib.process;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;

import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;

public class VideoProcessorEntry {

    private Activity activity;
    private int maxDuration;
    private int minDuration;
    private String videoPath;
    private String videoFrom;
    private boolean isTransform;

    public VideoProcessorEntry(@NonNull Activity activity) {
        this.activity = activity;
    }

    public VideoProcessorEntry maxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public VideoProcessorEntry minDuration(int minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    public VideoProcessorEntry videoPath(String videoPath) {
        this.videoPath = videoPath;
        return this;
    }

    public VideoProcessorEntry videoFrom(String videoFrom) {
        this.videoFrom = videoFrom;
        return this;
    }

    /**
     * 是否需要转码
     */
    public VideoProcessorEntry setTransform(boolean isTransform){
        this.isTransform = isTransform;
        return this;
    }

    /**
     * The same path is stored under two keys. Unset durations arrive as 0, and unset path or
     * source strings arrive as null, because those are the field defaults.
     */
    public void start(Class targetClass) {
        if (checkParams()) {
            Bundle bundle = new Bundle();
            bundle.putString("video_path", videoPath);
            bundle.putString("key_video_editor_path", videoPath);
            bundle.putInt("max_duration", maxDuration);
            bundle.putInt("min_duration", minDuration);
            bundle.putString("video_from", videoFrom);
            bundle.putBoolean("is_transform", isTransform);
            Intent intent = new Intent(activity, targetClass);
            // Only the editor screen gets FLAG_ACTIVITY_CLEAR_TOP. If that screen already exists
            // in the task, the activities above it are cleared rather than a second copy being
            // stacked on top.
            if(targetClass == VideoEditorActivity.class){
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            intent.putExtras(bundle);
            // The launching activity's onActivityResult must match request code 1000 to pick up
            // the outcome.
            activity.startActivityForResult(intent, 1000);
        }
    }

    private boolean checkParams() {
        return true;
    }
}
