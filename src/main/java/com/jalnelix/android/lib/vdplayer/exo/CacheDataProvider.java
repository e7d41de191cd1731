/*
 * Implements ExoPlayer's DatabaseProvider with both accessors returning null instead of opening
 * any SQLite database.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.exoplayer2.database.DatabaseProvider;

public class CacheDataProvider implements DatabaseProvider {
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return null;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return null;
    }
}
