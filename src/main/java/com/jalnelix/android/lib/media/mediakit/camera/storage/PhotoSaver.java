/*
 * Picks the photo folder, falling back to internal storage when external storage is unavailable,
 * and writes a Bitmap there as JPEG at quality 90.
 */
package com.jalnelix.android.lib.media.mediakit.camera.storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where captured photos go (the app's external "camera_photo" folder) and how they are written
 * (JPEG).
 */
public class PhotoSaver {

    public static String getDirectory(Context context) {
        File directory = context.getExternalFilesDir("camera_photo");
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // files folder is used instead.
        if (directory == null) {
            directory = new File(context.getFilesDir(), "camera_photo");
        }
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // compress returns false when the bitmap cannot be encoded; that becomes an
            // IOException, and try-with-resources still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("can not encode " + path);
            }
        }
    }
}
