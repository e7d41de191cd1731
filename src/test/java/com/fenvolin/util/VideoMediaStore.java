package com.fenvolin.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: the device's videos as the galleries query MediaStore (which Robolectric lacks):
 * rows of id, file, duration (ms) and folder. A query binds its arguments as SQLite does (one per
 * placeholder); one naming bucket_id lists that folder's rows. A row's content uri reads its file.
 */
public class VideoMediaStore extends ContentProvider {
    private static final List<Object[]> ROWS = new ArrayList<>();

    /** An empty store, registered as the device's MediaStore. */
    public static void install() {
        ROWS.clear();
        Robolectric.setupContentProvider(VideoMediaStore.class, "media");
    }

    public static void add(int id, File file, long durationMs, String bucket) throws IOException {
        ROWS.add(new Object[]{id, file.getPath(), durationMs, bucket});
        byte[] bytes = Files.readAllBytes(file.toPath());
        // each reader of the content uri (a gallery's cover, a copy) reads the whole file
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)),
                () -> new ByteArrayInputStream(bytes));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (selection.replaceAll("[^?]", "").length() != args.length) {
            throw new IllegalArgumentException("placeholders and arguments differ: " + selection);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            if (selection.contains("bucket_id=?") && !row[3].equals(args[args.length - 1])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Video.Media._ID: values[i] = row[0]; break;
                    case MediaStore.Video.Media.DATA: values[i] = row[1]; break;
                    case MediaStore.Video.Media.DURATION: values[i] = row[2]; break;
                    case MediaStore.Video.Media.BUCKET_ID: values[i] = row[3]; break;
                    case MediaStore.Video.Media.BUCKET_DISPLAY_NAME: values[i] = "folder " + row[3]; break;
                    case MediaStore.Video.Media.MIME_TYPE: values[i] = "video/mp4"; break;
                    default: values[i] = 0;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
