/*
 * Declares a contract for exporting media to a file: callers choose the output destination,
 * register a progress listener, add or remove audio and video tracks with a frame transform for
 * each media type, set output dimensions, duration, background color and texture clipping, and
 * then drive the export through prepare, start and stop.
 */
package com.jalnelix.android.lib.media.mediakit.v2.exporter;

import com.jalnelix.android.lib.media.mediakit.v2.track.AudioFrameTransform;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoFrameTransform;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;

import java.io.File;

public interface MediaExporter {

    /**
     * The output can be given as a File or as a path string.
     */
    void setOutputSource(File file);

    void setOutputSource(String path);

    void setExportProcessListener(ExportProcessListener listener);

    void prepare();

    void start();

    void stop();

    void addTrack(AudioTrack audioTrack);

    void removeTrack(AudioTrack audioTrack);

    void setFrameTransform(AudioFrameTransform frameTransform);

    void addTrack(VideoTrack videoTrack);

    void removeTrack(VideoTrack videoTrack);

    void setFrameTransform(VideoFrameTransform frameTransform);

    void setDuration(long duration);

    void setClipTexture(boolean clipTexture);

    void setBackgroundColor(int color);

    void setWidth(int width);

    void setHeight(int height);

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    interface ExportProcessListener {

        default void onExportStart() {
        }

        default void onExportProcess(float progress) {
        }

        /**
         * 导出结束返回一次回调
         */
        default void onExportSuccess() {
        }

        /**
         * The failure arrives as an Exception object for the listener to inspect.
         */
        default void onExportError(Exception e) {
        }

        default void onExportStop() {
        }
    }
}
