/*
 * Static helpers for a video library's files: splitting a name at its last dot, hashing bytes or a
 * file's contents to a lowercase MD5 hex string, deleting a directory tree depth-first, and
 * checking that a path exists. Both md5 overloads pass the digest through toHexString. Both return
 * an empty string when hashing fails instead of throwing.
 */
package com.fenvolin.videolib;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {
    /**
     * Returns everything before the last dot, so "clip.part.mp4" gives "clip.part" and ".nomedia"
     * gives "". A name with no dot also gives "", not the whole name.
     */
    public static String getPrefix(String filename) {
        if (filename == null || filename.isEmpty()) {
            return "";
        } else {
            int index = filename.lastIndexOf(".");
            if (index < 0) {
                return "";
            }
            return filename.substring(0, index);
        }
    }

    /**
     * Keeps the dot, so "clip.mp4" gives ".mp4". No dot, null or empty gives "".
     */
    public static String getSuffix(String filename) {
        if (filename == null || filename.isEmpty()) {
            return "";
        } else {
            int dot = filename.lastIndexOf(".");
            if (dot < 0) {
                return "";
            }
            return filename.substring(dot, filename.length());
        }
    }

    public static String md5(byte[] src) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5"); //获取md5对象
            digest.update(src);
            byte[] md = digest.digest(); //获得摘要的二进制形式
            // Any exception from the digest lookup or update skips this step and leaves result as
            // the empty string set above.
            result = toHexString(md);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete removes a
     * directory only when it is empty. The log and the delete run even when the file does not
     * exist.
     */
    public static void deleteFileR(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFileR(f);
                }
            }
        }
        Log.d("FileUtils", "递归删除缓存 "+file.getName());
        file.delete();
    }

    /*******************************************
     * 計算文件的 MD5 值
     ******************************************/
    public static String md5(File file) {
        // A null or missing file yields "" before any stream is opened. Read errors are also
        // caught and yield "".
        if (file == null || !file.exists()) {
            return "";
        }
        String result = "";
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads in 1024-byte chunks and feeds only the numRead bytes actually filled, so a
            // short final chunk does not hash stale buffer bytes.
            while ((numRead = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }

            //获取摘要：16个字节的长整数
            byte[] md5Bytes = digest.digest();
            inputStream.close();
            result = toHexString(md5Bytes);
        } catch (Exception e) {
        }
        return result;
    }

    /*******************************************
     * 字節數組轉換成 16進制字串
     ******************************************/
    private static final char[] DIGITS_LOWER =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String toHexString(byte[] data) {
        String result = "";
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();
            // The loop count is fixed at 16, the length of an MD5 digest, so both md5 methods
            // produce 32 hex characters.
            int l = 16;
            for (int i = 0; i < l; i++) {
                byte b = data[i];
                // High nibble first. For byte 0xA3, b >>> 4 sign-extends to int, but & 0x0F keeps
                // 0xA, giving 'a'. Then b & 0x0F gives '3', so the pair is "a3".
                sb.append(DIGITS_LOWER[(b >>> 4) & 0x0F]);
                sb.append(DIGITS_LOWER[b & 0x0F]);
            }
            result = sb.toString();
        }
        return result;
    }


    /**
     * Null or empty paths return false without touching the file system.
     */
    public static boolean isFileExist(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }


}
