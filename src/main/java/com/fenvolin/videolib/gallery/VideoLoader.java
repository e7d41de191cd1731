/*
 * Queries the media store for MP4 videos through a CursorLoader, converts the cursor rows into
 * Video objects on a shared thread pool, and reports results to every registered
 * GalleryLoaderCallbacks on the Handler's thread. Callers construct it with an activity, register
 * listeners with addCallbacks, then call initLoader or restartLoader, after which LoaderManager
 * drives onCreateLoader and onLoadFinished. While the cursor is being walked, listeners get
 * periodic onLoadChanged snapshots and then one onLoadFinished with the full list. The isFinished
 * flag is shared between the pool thread doing the walk and the Handler-driven tick that publishes
 * snapshots.
 */
package com.fenvolin.videolib.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;

import com.fenvolin.lib.libxy.gallery.Video;
import com.fenvolin.lib.libxy.gallery.utils.VideoExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载视频数据源.
 */

public class VideoLoader {

    /**
     * Loader ids that onCreateLoader maps to the per-video query and the per-folder query
     * respectively.
     */
    private final static int LOADER_PHOTO = 0;
    private final static int LOADER_FOLDER = 1;

    private final Handler mHandler;
    private Activity mActivity;
    private LoaderManager mLoaderManager;
    /**
     * Cleared when a non-empty cursor arrives and set once the walk ends or throws; the snapshot
     * tick reads it to decide whether to post itself again.
     */
    private boolean isFinished = false;

    /**
     * Listeners are called on the Handler's thread, and addCallbacks keeps the entries unique by
     * equals.
     */
    private List<GalleryLoaderCallbacks> mCallbacks;

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Columns requested for each row; getVideoFromCursor looks each one up with
        // getColumnIndexOrThrow, so dropping a column here makes every row throw there.
        private final String[] PROJECTION = {
                Media._ID,
                Media.DATA,
                Media.MIME_TYPE,
                Media.DATE_ADDED,
                Media.DATE_MODIFIED,
                Media.DATE_TAKEN,
                Media.WIDTH,
                Media.HEIGHT,
                Media.SIZE,
                Media.LATITUDE,
                Media.LONGITUDE,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME,
                Media.DURATION
        };

        // Keeps only rows with a positive size and the MIME type bound from SELECTION_ARGS,
        // video/mp4.
        private final String SELECTION = "_size>0 AND mime_type=?";
        // Same filter as SELECTION, followed by text that groups rows by bucket_id, so the folder
        // query yields one row per bucket rather than one per video.
        private final String FOLDER_SELECTION = "_size>0 AND mime_type=?) group by (bucket_id";
        private final String[] SELECTION_ARGS = {"video/mp4"};
        // Get all folders.
        private final String[] FOLDER_SELECTION_ARGS = {"video/mp4"};
        // Newest capture date first, so listeners receive videos ordered by DATE_TAKEN descending.
        private final String SORT_ORDER = Media.DATE_TAKEN + " DESC";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = null;
            if (mActivity != null) {
                // The generic Files table is queried rather than the video table, so the MIME type
                // in the selection is what limits the rows to videos.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if (id == LOADER_PHOTO) {
                    cursorLoader = new CursorLoader(
                            mActivity,
                            contentUri,
                            PROJECTION,
                            SELECTION,
                            SELECTION_ARGS,
                            SORT_ORDER);
                } else if (id == LOADER_FOLDER) {
                    cursorLoader = new CursorLoader(
                            mActivity,
                            contentUri,
                            PROJECTION,
                            FOLDER_SELECTION,
                            FOLDER_SELECTION_ARGS,
                            SORT_ORDER
                    );
                }
            }
            // Null when the activity reference is gone or the id matches neither loader.
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or empty cursor returns without dispatching, so listeners receive neither
            // onLoadChanged nor onLoadFinished when there are no matching rows.
            if (data == null) {
                return;
            }
            if (data.getCount() > 0) {
                // Reset before the walk so the snapshot tick keeps rescheduling until this load
                // completes.
                isFinished = false;
                VideoExecutors.INSTANCE.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Filled on the pool thread and read by the tick on the Handler thread, so
                        // both sides lock on this list.
                        final List<Video> videos = new ArrayList<>();
                        try {
                            // While the cursor is being walked, listeners get the growing list:
                            // first after 500 ms, then every second. Each time a copy of the list
                            // so far is passed while it is still being filled on the pool thread.
                            // The tick stops itself once isFinished is set.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinished) {
                                        mHandler.removeCallbacks(this);
                                    } else {
                                        synchronized (videos) {
                                            // Copied under the lock so listeners hold a list that
                                            // later adds cannot change.
                                            dispatchDatasChanged(new ArrayList<>(videos));
                                        }
                                        mHandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 500);
                            data.moveToFirst();
                            do {
                                Video video = getVideoFromCursor(data);
                                // Rows whose file is missing (null from getVideoFromCursor) or
                                // whose duration is zero are dropped.
                                if (video != null && video.getDuration() > 0) {
                                    synchronized (videos) {
                                        videos.add(video);
                                    }
                                }
                            } while (data.moveToNext());
                            // Set before dispatching so the next tick removes itself instead of
                            // posting another snapshot.
                            isFinished = true;
                            dispatchDatasFinished(videos);
                        } catch (Exception e) {
                            isFinished = true;
                            e.printStackTrace();
                            // The rows read so far are the final result.
                            dispatchDatasFinished(videos);
                        }
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * The Handler binds to the Looper of the constructing thread, so every listener call runs on
     * that thread.
     */
    public VideoLoader(AppCompatActivity activity) {
        mActivity = activity;

        mHandler = new Handler();
        mLoaderManager = activity.getSupportLoaderManager();
        mCallbacks = new ArrayList<>();
    }

    /**
     * initLoader reuses an existing loader with this id along with its last cursor; restartLoader
     * discards it and runs the query again.
     */
    public void initLoader() {
        mLoaderManager.initLoader(LOADER_PHOTO, null, mLoaderCallback);
    }

    public void restartLoader() {
        mLoaderManager.restartLoader(LOADER_PHOTO, null, mLoaderCallback);
    }

    /**
     * Adding a listener that is already present has no effect, and removing an unknown one does
     * nothing.
     */
    public void addCallbacks(GalleryLoaderCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks))
            mCallbacks.add(callbacks);
    }

    public void removeCallbacks(GalleryLoaderCallbacks callbacks) {
        if (mCallbacks.contains(callbacks)) {
            mCallbacks.remove(callbacks);
        }
    }

    /**
     * Posts to the Handler so listeners run on its thread; the list passed is the same instance
     * that was filled during the walk, not a copy.
     */
    private void dispatchDatasFinished(final List<Video> videoList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GalleryLoaderCallbacks callback : mCallbacks) {
                    callback.onLoadFinished(videoList);
                }
            }
        });
    }

    private void dispatchDatasChanged(final List<Video> videoList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GalleryLoaderCallbacks callback : mCallbacks) {
                    callback.onLoadChanged(videoList);
                }
            }
        });
    }

    /**
     * Reads the row at the cursor's current position and builds a Video only if the file at its
     * path exists on disk; otherwise it returns null. Latitude and longitude are stored as
     * strings, so 31.5 becomes "31.5".
     */
    private Video getVideoFromCursor(Cursor data) {
        String id = data.getString(data.getColumnIndexOrThrow("_id"));
        String path = data.getString(data.getColumnIndexOrThrow("_data"));
        String mimeType = data.getString(data.getColumnIndexOrThrow("mime_type"));

        long dateAdded = data.getLong(data.getColumnIndexOrThrow(Media.DATE_ADDED));
        long dateModified = data.getLong(data.getColumnIndexOrThrow(Media.DATE_MODIFIED));
        long dateTaken = data.getLong(data.getColumnIndexOrThrow(Media.DATE_TAKEN));

        String bucketId = data.getString(data.getColumnIndexOrThrow(Media.BUCKET_ID));
        String bucketName = data.getString(data.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
        double lat = data.getDouble(data.getColumnIndexOrThrow(Media.LATITUDE));
        double lng = data.getDouble(data.getColumnIndexOrThrow(Media.LONGITUDE));
        long duration = data.getLong(data.getColumnIndexOrThrow(Media.DURATION));

        int width = 0;
        int height = 0;
        // Below API 16 width and height are not read and stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            width = data.getInt(data.getColumnIndexOrThrow(Media.WIDTH));
            height = data.getInt(data.getColumnIndexOrThrow(Media.HEIGHT));
        }
        Video video = null;
        if (fileExist(path)) {
            video = new Video();
            video.setId(id);
            video.setPath(path);
            video.setMimeType(mimeType);
            video.setBucketId(bucketId);
            video.setBucketName(bucketName);
            video.setDateTaken(dateTaken);
            video.setDateAdded(dateAdded);
            video.setDateModified(dateModified);
            video.setLat(String.valueOf(lat));
            video.setLng(String.valueOf(lng));
            video.setDuration(duration);
            video.setWidth(width);
            video.setHeight(height);
        }
        return video;
    }

    /**
     * Null or empty paths count as missing, so such rows yield no Video.
     */
    private boolean fileExist(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

}
