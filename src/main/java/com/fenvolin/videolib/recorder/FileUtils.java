package com.fenvolin.videolib.recorder;

import android.os.Environment;
import android.text.TextUtils;

import com.fenvolin.lib.libxy.XYLibrary;
import com.fenvolin.videolib.VHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the library keeps a video before it is uploaded, and its file helpers.
 */
public class FileUtils {

    /** The public DCIM folder "_video", made if needed. */
    public static File getSaveFolder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "_video");
        dir.mkdirs();
        return dir;
    }

    public static boolean fileCopy(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Empties the library's cache folder (first frames). */
    public static void clearCacheFile() {
        File dir = VHelper.getVideoCacheDir(XYLibrary.app);
        if (dir != null) {
            com.fenvolin.videolib.FileUtils.deleteFileR(dir);
        }
    }

    public static boolean checkFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
