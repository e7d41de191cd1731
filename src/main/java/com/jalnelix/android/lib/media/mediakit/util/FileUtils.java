package com.jalnelix.android.lib.media.mediakit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the media toolkit. A path is a file path or a content:// Uri string; Uris are
 * opened through the app context that MediaKit keeps.
 */
public class FileUtils {

    /**
     * Opens path read-only. A content:// path goes through the ContentResolver.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(String path) throws FileNotFoundException {
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("empty path");
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            ParcelFileDescriptor pfd = requireContext().getContentResolver().openFileDescriptor(Uri.parse(path), "r");
            if (pfd == null) {
                throw new FileNotFoundException(path);
            }
            return pfd;
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The mime type that the file name's extension stands for, or null when it has none known.
     */
    public static String getMimeTypeFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The path of a temporary file beside path, in the same folder, so that moveFile can rename it
     * into place.
     */
    public static String createTempPath(String path) {
        return path + "." + System.currentTimeMillis() + ".tmp";
    }

    /**
     * Replaces dest with src: a rename, or a copy and delete when the rename fails (another
     * volume). Returns false when src is missing or neither way works.
     */
    public static boolean moveFile(String src, String dest) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            return false;
        }
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (!srcFile.isFile()) {
            return false;
        }
        if (destFile.exists()) {
            destFile.delete();
        }
        if (srcFile.renameTo(destFile)) {
            return true;
        }
        if (copyFile(srcFile, destFile)) {
            srcFile.delete();
            return true;
        }
        return false;
    }

    /**
     * Copies src over dest, making dest's folder if needed. A failed copy leaves no partial dest.
     */
    public static boolean copyFile(File src, File dest) {
        if (src == null || dest == null || !src.isFile()) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.warn(e);
            dest.delete();
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds. Null is a no-op.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deletePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteFile(new File(path));
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return readText(in);
        } catch (IOException e) {
            LogUtils.warn(e);
            return null;
        }
    }

    public static String readAssetFile(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            return readText(in);
        } catch (IOException e) {
            LogUtils.warn(e);
            return null;
        }
    }

    /**
     * The text behind a file, content or android.resource Uri, or null when it cannot be read.
     */
    public static String loadString(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = openUri(uri)) {
            return readText(in);
        } catch (IOException e) {
            LogUtils.warn(e);
            return null;
        }
    }

    /**
     * The image behind a file, content or android.resource Uri, or null when it cannot be decoded.
     */
    public static Bitmap decodeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = openUri(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.warn(e);
            return null;
        }
    }

    private static InputStream openUri(Uri uri) throws IOException {
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = requireContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }

    private static Context requireContext() throws FileNotFoundException {
        Context context = MediaKit.getAppContext();
        if (context == null) {
            throw new FileNotFoundException("MediaKit is not initialised");
        }
        return context;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
