package com.fenvolin.videolib.process.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvolin.lib.libxy.gallery.BitmapFilesKt;
import com.fenvolin.videolib.VHelper;

import java.io.File;

public class PictureUtils {
    /**
     * Saves the picture as a JPEG in the library's cache folder.
     *
     * @return its path, or null when it could not be written
     */
    public static String saveImageToCache(Context context, Bitmap bitmap) {
        File file = BitmapFilesKt.saveBitmap(bitmap,
                new File(VHelper.getVideoCacheDir(context), "frame_" + System.currentTimeMillis() + ".jpg").getPath());
        return file == null ? null : file.getPath();
    }
}
