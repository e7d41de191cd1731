/*
 * Stand-in for the host's media store helper (com.fenvolin.jalbelor.base.util, not in the repo): a
 * video goes into the device's MediaStore under the given folder, its bytes written by the caller;
 * a file's duration is read by the platform's metadata retriever.
 */
package com.fenvolin.jalbelor.base.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class MediaStoreUtils {

    private MediaStoreUtils() {
    }

    public interface IWriteCallback {
        void write(OutputStream stream) throws IOException;
    }

    /** The duration of a video file in milliseconds, 0 when it cannot be read. */
    public static long getVideoTotalTime(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing held
            }
        }
    }

    public static final class Videos {

        public enum VideosMimeType {
            Mp4("video/mp4");

            final String mimeType;

            VideosMimeType(String mimeType) {
                this.mimeType = mimeType;
            }
        }

        private Videos() {
        }

        /** The new video's address in the MediaStore, or null when it could not be written. */
        public static Uri insert(Context context, VideosMimeType mimeType, String folder, String name, long dateTaken,
                                 int durationMs, String title, String description, IWriteCallback callback)
                throws IOException {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType.mimeType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, folder);
            values.put(MediaStore.Video.Media.DURATION, durationMs);
            values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Video.Media.TITLE, title);
            values.put(MediaStore.Video.Media.DESCRIPTION, description);
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
                callback.write(stream);
            }
            return uri;
        }
    }
}
