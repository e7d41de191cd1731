/*
 * Answers the content resolver's MediaStore calls with one SQLite table, whose kind column holds
 * the collection a row was inserted through. Item uris, whose last segment is numeric, are handled
 * by _id alone in query, delete and openFile. Collection uris are narrowed to their kind in query,
 * and delete does nothing with them. count applies the same kind filter for the tests. update
 * changes nothing, and getType answers null.
 */
package com.fenvolin.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test fixture: the device's MediaStore, which Robolectric lacks. One table holds the images,
 * video, audio and downloads collections (the second path segment of the uri); a name already
 * taken in a folder is refused (insert returns null), and a record opens the file it points at.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, and getWritableDatabase runs onCreate right
        // away, so the table exists before the first call.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Column names match the MediaColumns names that the helper writes and that the
                // tests project, with kind added as the filter.
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT,"
                        + " _display_name TEXT, relative_path TEXT, mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * For the images collection the segments are external, images, media, so index 1 is "images".
     * An item uri under it yields the same kind.
     */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so adding kind leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // The duplicate check runs only when a relative_path is given, so rows inserted with just
        // _data never clash with one another.
        if (folder != null && count("kind=? AND relative_path=? AND _display_name=?",
                new String[] {kind(uri), folder, name}) > 0) {
            return null;
        }
        // The new row id is appended to the uri it was inserted through. For example, a first
        // insert into images yields ".../images/media/1".
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            return db.query("files", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        // kind=? comes first in the where clause, so kind takes args[0] and the caller's arguments
        // shift up by one.
        String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
        args[0] = kind(uri);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        // The caller's selection is parenthesised, so an OR inside it stays within the kind
        // filter.
        String where = "kind=?" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A collection uri deletes nothing and returns 0.
        return isItem(uri) ? db.delete("files", "_id=?", new String[] {uri.getLastPathSegment()}) : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is opened read-only, whatever mode was asked for.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Rows of one collection, all of them when where is null. */
    public int count(Uri collection, String where, String... args) {
        // Same order as in query: kind first, then the caller's arguments.
        String[] all = new String[args.length + 1];
        all[0] = kind(collection);
        System.arraycopy(args, 0, all, 1, args.length);
        return count("kind=?" + (where == null ? "" : " AND " + where), all);
    }

    private int count(String where, String[] args) {
        // Only _id is read, since just the number of rows matters.
        try (Cursor c = db.query("files", new String[] {"_id"}, where, args, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Only an all-digit last segment counts. For example, ".../media/12" is an item and
     * ".../media" is not, and a uri with no path is not either.
     */
    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
