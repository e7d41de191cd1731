/*
 * Reads the width, height and duration of a local video file through one MediaMetadataRetriever,
 * opened in the constructor with XYLibrary.app as context. The constructor throws for an empty
 * path or a missing file, so the getters can rely on a data source being set. Duration is read
 * once and cached, while width and height query the retriever on each call.
 */
package com.fenvolin.lib.libxy.util;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvolin.lib.libxy.XYLibrary;

import java.io.File;

public class VideoMetadata {
    private  long durationMs = 0;
    private MediaMetadataRetriever retriever;

    public VideoMetadata(final String path) {
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must be not null !");
        }
        File vf = new File(path);
        if (!vf.exists()) {
            throw new RuntimeException("path file   not exists !");

        }
       retriever = new MediaMetadataRetriever();
       retriever.setDataSource(XYLibrary.app, Uri.fromFile(vf));
        //get the duration in milliseconds
        String duration = extractDuration();
        // A missing duration becomes 0. A non-numeric one throws NumberFormatException out of the
        // constructor.
        durationMs = TextUtils.isEmpty(duration) ? 0L : Long.valueOf(duration);


    }

    /**
     * An absent or non-numeric width gives 0, and so does the height below.
     */
    public int getWidth() {
     String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if(!TextUtils.isEmpty(width)){
            try {
              return Integer.valueOf(width);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getHeight() {
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if(!TextUtils.isEmpty(height)){
            try {
                return Integer.valueOf(height);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns the raw millisecond string, which may be null or empty.
     */
    public String extractDuration() {
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }
}
