/*
 * Maps media file paths to MediaStore rows for Android scoped storage, using three nested helper
 * classes. Query resolves a path to a uri: paths that FilePathUtil reports as app-private become
 * file uris, and other paths are looked up by the DATA column and inserted as a new row when
 * absent. Delete builds on those lookups: it removes private files directly and deletes other
 * paths through the ContentResolver. Create inserts new entries under a public folder by
 * RELATIVE_PATH and display name, and retries once with a timestamp-prefixed name. All queries and
 * inserts go through PrivacyProxyResolver.Proxy instead of calling the resolver directly.
 */
package com.fenvolin.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.MimeTypeMap;

import com.fenvolin.Globals;
import com.qualator.framework.annotation.Export;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Media资源适配androidQ
 */
@Export
public class MediaFileCompatUtil {
    /**
     * Default subfolder for the two-argument Pictures, DCIM, Movies and Music creators, giving for
     * example Pictures/qualator.
     */
    public static final String QUALATOR_DEFAULT_DIR_NAME = "qualator";
    /**
     * Subfolder under Download used by the two-argument createImageContentUriInDownload.
     */
    public static final String QUALATOR_IMAGE_DIR_NAME = "qualator_images";
    /**
     * Subfolder under Download used by the two-argument createMusicContentUriInDownload.
     */
    public static final String QUALATOR_AUDIO_DIR_NAME = "qualator_audios";
    /**
     * Subfolder under Download used by the two-argument createVideoContentUriInDownload.
     */
    public static final String QUALATOR_VIDEO_DIR_NAME = "qualator_videos";

    /**
     * The public image, video and audio deletes return silently on an empty path and report no
     * outcome; only deleteUri returns a result code.
     */
    @Export
    public static class Delete {

        /**
         * 根据本地文件path 删除图片资源
         */
        public static void image(Context context, String localAbsPath) {
            if (TextUtils.isEmpty(localAbsPath)) {
                return;
            }

            // Private files are removed with File.delete and the MediaStore is never consulted for
            // them.
            if (deletePrivateFile(context, localAbsPath)) {
                return;
            }

            // imageContentUri inserts a row when none matches the path, so for an unindexed public
            // file this call first creates a row and deleteUri then removes it.
            Uri uri = Query.imageContentUri(context, localAbsPath);
            deleteUri(context, uri);
        }

        /**
         * Same flow as image, resolved against the video collection.
         */
        public static void video(Context context, String localAbsPath) {
            if (TextUtils.isEmpty(localAbsPath)) {
                return;
            }

            if (deletePrivateFile(context, localAbsPath)) {
                return;
            }

            Uri uri = Query.videoContentUri(context, localAbsPath);
            deleteUri(context, uri);
        }

        /**
         * Same flow as image, resolved against the audio collection.
         */
        public static void audio(Context context, String localAbsPath) {
            if (TextUtils.isEmpty(localAbsPath)) {
                return;
            }

            if (deletePrivateFile(context, localAbsPath)) {
                return;
            }

            Uri uri = Query.audioContentUri(context, localAbsPath);
            deleteUri(context, uri);
        }

        /**
         * Returns true whenever the path is private, even if the file was absent or File.delete
         * failed, so callers stop at this step.
         */
        private static boolean deletePrivateFile(Context context, String localAbsPath){
            if (FilePathUtil.isPrivateFile(context, localAbsPath)) {
                File privateFile = new File(localAbsPath);
                privateFile.delete();
                return true;
            }
            return false;
        }

        /**
         * 根据uri删除资源
         *
         * @return <p>-1:删除异常</p>
         */
        public static int deleteUri(Context context, Uri uri) {
            // Returns -1 for a null uri or context. A file uri yields 0, a content uri yields the
            // resolver's deleted-row count, and any other scheme or caught failure yields -1.
            if (uri == null || context == null) {
                return -1;
            }

            // The file is deleted directly, and 0 is returned whether or not File.delete
            // succeeded.
            if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
                try {
                    String path = uri.getPath();
                    File oldFile = new File(path);
                    oldFile.delete();
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();

                    // If file deletion threw, the path is looked up in the image collection only
                    // and deleted as a content uri; when no row matches, the recursive call gets
                    // null and returns -1.
                    try {
                        Uri queryUri = Query.onlyQueryImgContentUri(context, uri.getPath());
                        return deleteUri(context, queryUri);
                    } catch (Exception e2){
                        e2.printStackTrace();
                    }
                }
            } else if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                try {
                    // Resolver exceptions are swallowed and fall through to -1.
                    return context.getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                }
            }

            return -1;
        }
    }

    /**
     * Each lookup matches the MediaStore DATA column exactly against the absolute path string.
     */
    @Export
    public static class Query {

        /**
         * Resolves in this order: a private path becomes a file uri, then an existing image row is
         * used, then a newly inserted image row is created. The result is null only if that insert
         * returns null.
         */
        public static Uri imageContentUri(Context context, String localAbsPath) {
            if (FilePathUtil.isPrivateFile(context, localAbsPath)) {
                return Uri.fromFile(new File(localAbsPath));
            }

            Uri uri = onlyQueryImgContentUri(context, localAbsPath);

            if (uri != null) {
                return uri;
            }

            return createImageContentUri(context, localAbsPath);
        }

        /**
         * Returns the first row's _ID appended to the image collection uri, so id 42 gives
         * EXTERNAL_CONTENT_URI/42. Returns null when the cursor is null or empty, and never
         * inserts.
         */
        private static Uri onlyQueryImgContentUri(Context context, String localAbsPath) {
            Cursor cursor = PrivacyProxyResolver.Proxy.query(
                    context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] {localAbsPath}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    return Uri.withAppendedPath(baseUri, "" + id);
                }
            } finally {
                // Runs on both the return path and the fall-through path, so the cursor is closed
                // even when a uri is returned.
                closeCursor(cursor);
            }

            return null;
        }

        /**
         * Inserts a row with DATA set to the path and DISPLAY_NAME set to its last segment, so
         * /sdcard/x/a.jpg gives a.jpg; no MIME type is supplied.
         */
        private static Uri createImageContentUri(Context context, String localAbsPath) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, localAbsPath);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(localAbsPath).getName());
            return PrivacyProxyResolver.Proxy.insert(
                    context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        /**
         * Same resolution order as imageContentUri, against the video collection.
         */
        public static Uri videoContentUri(Context context, String localAbsPath) {
            if (FilePathUtil.isPrivateFile(context, localAbsPath)) {
                return Uri.fromFile(new File(localAbsPath));
            }

            Uri uri = onlyQueryVideoContentUri(context, localAbsPath);

            if (uri != null) {
                return uri;
            }

            return createVideoContentUri(context, localAbsPath);
        }

        /**
         * Video counterpart of onlyQueryImgContentUri; it returns null when no row matches.
         */
        private static Uri onlyQueryVideoContentUri(Context context, String localAbsPath) {
            Cursor cursor = PrivacyProxyResolver.Proxy.query(
                    context.getContentResolver(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[] {localAbsPath}, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    return Uri.withAppendedPath(baseUri, "" + id);
                }
            } finally {
                closeCursor(cursor);
            }

            return null;
        }

        /**
         * Video counterpart of createImageContentUri.
         */
        private static Uri createVideoContentUri(Context context, String localAbsPath) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, localAbsPath);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(localAbsPath).getName());
            return PrivacyProxyResolver.Proxy.insert(
                    context.getContentResolver(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        /**
         * Same resolution order as imageContentUri, against the audio collection.
         */
        public static Uri audioContentUri(Context context, String localAbsPath) {
            if (FilePathUtil.isPrivateFile(context, localAbsPath)) {
                return Uri.fromFile(new File(localAbsPath));
            }

            Uri uri = onlyQueryAudioContentUri(context, localAbsPath);
            if (uri != null) {
                return uri;
            }

            return createAudioContentUri(context, localAbsPath);
        }

        /**
         * Audio counterpart of onlyQueryImgContentUri; it returns null when no row matches.
         */
        private static Uri onlyQueryAudioContentUri(Context context, String localAbsPath) {
            Cursor cursor = PrivacyProxyResolver.Proxy.query(
                    context.getContentResolver(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=? ",
                    new String[] {localAbsPath}, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return Uri.withAppendedPath(baseUri, "" + id);
                }
            } finally {
                closeCursor(cursor);
            }

            return null;
        }

        /**
         * Audio counterpart of createImageContentUri.
         */
        private static Uri createAudioContentUri(Context context, String localAbsPath) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, localAbsPath);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(localAbsPath).getName());
            return PrivacyProxyResolver.Proxy.insert(
                    context.getContentResolver(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        /**
         * 已知media文件绝对路径, 查询对应media的ContentUri
         */
        public static Uri contentUri(Context context, String localAbsPath) {
            // Existing rows are searched in image, video, audio order before anything is inserted.
            // A private path throws in debug builds and otherwise returns a file uri.
            if (FilePathUtil.isPrivateFile(context, localAbsPath)) {
                if (Globals.isDebug()) {
                    throw new AndroidRuntimeException("file:" + localAbsPath + "是私有文件,可直接通过File.java api操作");
                }

                return Uri.fromFile(new File(localAbsPath));
            }

            Uri uri = onlyQueryImgContentUri(context, localAbsPath);

            if (uri == null) {
               uri = onlyQueryVideoContentUri(context, localAbsPath);
            }

            if (uri == null) {
                uri = onlyQueryAudioContentUri(context, localAbsPath);
            }

            if (uri != null) {
                return uri;
            }

            //按路径推断的mimetype依次尝试插入记录,并校验是否可读
            String mimeType = mabyMimeTypeByPath(localAbsPath);

            // Covers both the empty string and a null from MimeTypeMap, so an unrecognised
            // extension returns null before any insert.
            if (TextUtils.isEmpty(mimeType)) {
                return null;
            }

            // The collection matching the inferred type is tried first, then the other two, so a
            // .mp4 path tries video, image, then audio. testReadUri deletes each row it cannot
            // open before the next collection is tried.
            if (mimeType.startsWith("image")) {
                uri = createImageContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createVideoContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createAudioContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }
            } else if (mimeType.startsWith("video")) {
                uri = createVideoContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createImageContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createAudioContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }
            } else if (mimeType.startsWith("audio")) {
                uri = createAudioContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createImageContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

                uri = createVideoContentUri(context, localAbsPath);

                if (testReadUri(context, uri)) {
                    return uri;
                }

            } else {

                // A MIME type outside image, video and audio, such as text/plain for .txt, throws
                // in debug builds and falls through to null otherwise.
                if (Globals.isDebug()) {
                    throw new IllegalArgumentException("file:" + localAbsPath + "; 文件后缀有问题,无法识别文件类型,请确认是否为媒体文件!");
                }

            }

            return null;
        }

        /**
         * Returns true whenever openInputStream does not throw; the stream is closed at once and
         * no data is read.
         */
        private static boolean testReadUri(Context context, Uri uri) {
            InputStream is = null;

            try {
                is = context.getContentResolver().openInputStream(uri);
            } catch (Exception e) {
                // deletedata=false is appended to a copy built with buildUpon. A null uri is
                // passed on as null, for which deleteUri returns -1.
                e.printStackTrace();

                //删除不可读的记录
                // Only the record is removed; the file on disk is kept.
                Delete.deleteUri(context, uri == null ? null
                        : uri.buildUpon().appendQueryParameter("deletedata", "false").build());

                return false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            return true;
        }

        /**
         * The extension is everything after the last dot, so /a/b.jpg gives jpg and image/jpeg.
         * With no dot, lastIndexOf gives -1 and the whole path is looked up. The result is null
         * when MimeTypeMap does not know the extension.
         */
        private static String mabyMimeTypeByPath(String localAbsPath) {
            if (TextUtils.isEmpty(localAbsPath)) {
                return "";
            }

            try {
                String extension = localAbsPath.substring(localAbsPath.lastIndexOf(".") + 1);

                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Each creator sets RELATIVE_PATH, DISPLAY_NAME and a wildcard MIME_TYPE, then returns the
     * inserted uri; no bytes are written here.
     */
    @Export
    public static class Create{

        /**
         * RELATIVE_PATH and the Downloads collection exist only from Android 10 (API 29). With the
         * default folder the target is "Pictures/qualator".
         */
        public static Uri createImageContentUriInPictures(Context context, String relativePath, String fileName) {
            // With relativePath x the folder becomes Pictures/x, since File.separator is a slash
            // on Android.
            ContentValues values = new ContentValues();
            //容器目录名称：Pictures/<DIR_NAME>
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + relativePath);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");

            Uri uri = null;
            // A thrown exception is logged and treated like a null result, so both lead to the
            // single retry.
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The retry prefixes a timestamp to the name and is not inside a try, so an exception
            // here reaches the caller; a second null is returned as it is.
            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Images.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            return uri;
        }

        /**
         * Delegates with QUALATOR_DEFAULT_DIR_NAME.
         */
        public static Uri createImageContentUriInPictures(Context context, String fileName) {
            return createImageContentUriInPictures(context, QUALATOR_DEFAULT_DIR_NAME, fileName);
        }

        /**
         * With the default folder the target is "DCIM/qualator".
         */
        public static Uri createImageContentUriInDCIM(Context context, String relativePath, String fileName) {
            // Same insert-then-retry flow as the Pictures variant, rooted at DCIM.
            ContentValues values = new ContentValues();
            //容器目录名称：DCIM/<DIR_NAME>
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + relativePath);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Images.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            return uri;
        }

        public static Uri createImageContentUriInDCIM(Context context, String fileName) {
            // Delegates with QUALATOR_DEFAULT_DIR_NAME, giving DCIM/qualator.
            return createImageContentUriInDCIM(context, QUALATOR_DEFAULT_DIR_NAME, fileName);
        }

        /**
         * With the default folder the target is "Movies/qualator".
         */
        public static Uri createVideoContentUriInMovies(Context context, String relativePath, String fileName) {
            // Same insert-then-retry flow against the video collection, rooted at Movies.
            ContentValues values = new ContentValues();
            //容器目录名称：Movies/<DIR_NAME>
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + relativePath);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Video.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            return uri;
        }

        public static Uri createVideoContentUriInMovies(Context context, String fileName) {
            // Delegates with QUALATOR_DEFAULT_DIR_NAME, giving Movies/qualator.
            return createVideoContentUriInMovies(context, QUALATOR_DEFAULT_DIR_NAME, fileName);
        }

        /**
         * With the default folder the target is "Music/qualator".
         */
        public static Uri createAudioContentUriInMusic(Context context, String relativePath, String fileName) {
            // Same insert-then-retry flow against the audio collection, rooted at Music.
            ContentValues values = new ContentValues();
            //容器目录名称： Music/<DIR_NAME>
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + relativePath);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            return uri;
        }

        public static Uri createAudioContentUriInMusic(Context context, String fileName) {
            // Delegates with QUALATOR_DEFAULT_DIR_NAME, giving Music/qualator.
            return createAudioContentUriInMusic(context, QUALATOR_DEFAULT_DIR_NAME, fileName);
        }

        /**
         * 创建文件到weidian_images文件夹
         */
        public static Uri createImageContentUriInDownload(Context context, String fileName) {
            // Targets Download/qualator_images through QUALATOR_IMAGE_DIR_NAME.
            return createImageContentUriInDownload(context, QUALATOR_IMAGE_DIR_NAME, fileName);
        }

        /**
         * 创建文件到Download/<relativePath>文件夹
         */
        public static Uri createImageContentUriInDownload(Context context, String relativePath, String fileName) {
            ContentValues values = new ContentValues();
            //容器目录名称：Download/<DIR_NAME>
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + relativePath);

            values.put(MediaStore.Downloads.MIME_TYPE, "image/*");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                           context.getContentResolver(),
                           MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The retry writes through MediaStore.Images.Media.DISPLAY_NAME, which is the same
            // column key as MediaColumns.DISPLAY_NAME, so it replaces the earlier name.
            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Images.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            return uri;
        }

        /**
         * 创建文件到weidian_videos文件夹
         */
        public static Uri createVideoContentUriInDownload(Context context, String fileName) {
            // Targets Download/qualator_videos through QUALATOR_VIDEO_DIR_NAME.
            return createVideoContentUriInDownload(context, QUALATOR_VIDEO_DIR_NAME, fileName);
        }

        /**
         * 创建文件到Download/<relativePath>文件夹
         */
        public static Uri createVideoContentUriInDownload(Context context, String relativePath, String fileName) {
            ContentValues values = new ContentValues();
            //容器目录名称：Download/<DIR_NAME>
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + relativePath);

            values.put(MediaStore.Downloads.MIME_TYPE, "video/*");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Images.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            return uri;
        }

        /**
         * 创建文件到weidian_audios文件夹
         */
        public static Uri createMusicContentUriInDownload(Context context, String fileName) {
            // Targets Download/qualator_audios through QUALATOR_AUDIO_DIR_NAME.
            return createMusicContentUriInDownload(context, QUALATOR_AUDIO_DIR_NAME, fileName);
        }

        public static Uri createMusicContentUriInDownload(Context context, String relativePath, String fileName) {
            ContentValues values = new ContentValues();
            //容器目录名称：Download/<DIR_NAME>
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + relativePath);

            values.put(MediaStore.Downloads.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

            Uri uri = null;
            try {
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uri == null) {
                //文件名重复
                values.put(MediaStore.Images.Media.DISPLAY_NAME, getUniqueFileName(fileName));
                uri = PrivacyProxyResolver.Proxy.insert(
                        context.getContentResolver(),
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            }

            return uri;
        }

        /**
         * Prefixes the current millisecond time, so 1234 and a.jpg give 1234_a.jpg; two calls in
         * the same millisecond produce the same name.
         */
        private static String getUniqueFileName(String fileName) {
            long now = System.currentTimeMillis();
            return now + "_" + fileName;
        }
    }

    /**
     * Null-safe close shared by the three lookup methods.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}
