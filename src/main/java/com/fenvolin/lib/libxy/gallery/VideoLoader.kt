/*
 * Queries the media store for nonzero-size MP4 videos, newest modified first, optionally limited
 * to one bucket, and reports them to registered callbacks. startLoader sets the filter and starts
 * a loader; when its cursor arrives, a background task builds a VideoItem per row, drops rows
 * whose file is gone or whose duration is not positive, and by loader id returns either the flat
 * list or folders grouped by bucket. Results are posted through the handler, with an empty list
 * when there are no rows or parsing fails.
 */
package com.fenvolin.lib.libxy.gallery

import android.content.ContentUris
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.fenvolin.lib.libxy.gallery.utils.ExecutorHolder
import java.io.File

class VideoLoader(private val activity: AppCompatActivity) {

    private val loaderManager: LoaderManager = activity.supportLoaderManager
    private val loaderCallbacks = VideoLoaderCallbacks()
    private val callbacks = mutableListOf<LoadCallback>()
    /**
     * With no looper argument it posts to the looper of the thread that constructs this object, so
     * callbacks run there, not on the executor thread.
     */
    private val handler = Handler()
    private var selection = "_size>0 AND mime_type=?"
    private val selectionArgs = mutableListOf("video/mp4")

    fun startLoader(id: Int, folder: String? = null) {
        // A null or empty folder keeps the current filter, and once a bucket is set nothing
        // restores the unfiltered selection for later calls.
        folder?.takeUnless { it.isEmpty() }?.let {
            selection = "_size>0 AND mime_type=? AND bucket_id=?"
            selectionArgs.clear()
            selectionArgs.add("video/mp4")
            selectionArgs.add(it)
        }
        // initLoader reuses an existing loader with the same id, so a changed selection applies
        // only when the loader is created again, such as after stopLoader.
        loaderManager.initLoader(id, null, loaderCallbacks)
    }

    fun stopLoader(id: Int) {
        Log.d(TAG, "destroyLoader")
        loaderManager.destroyLoader(id)
    }

    fun addCallbacks(callback: LoadCallback) {
        // Duplicate registrations are ignored, so each callback hears each dispatch once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun removeCallbacks(callback: LoadCallback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback)
        }
    }

    private fun dispatchResults(items: List<MediaItem>) {
        // The list is read when the posted block runs, so registrations changed before then are
        // what count.
        handler.post {
            for (callback in callbacks) {
                callback.onLoadFinished(items)
            }
        }
    }

    /**
     * Reads the cursor's current row; a missing column makes getColumnIndexOrThrow throw, and
     * CursorTask then skips the row.
     */
    private fun buildItem(data: Cursor): VideoItem? {
        val id = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
        val path = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        val type = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
        val dateAdded = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
        val dateModified = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED))
        val width = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
        val height = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
        val dateTaken = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN))
        val bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID))
        val bucketName = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
        val latitude = data.getDouble(data.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE))
        val longitude = data.getDouble(data.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE))
        val duration = data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DURATION))
        // Rows whose DATA path is empty or no longer on disk give null.
        if (fileExists(path)) {
            val item = VideoItem()
            item.id = id
            item.path = path
            item.mimeType = type
            item.bucketId = bucketId
            item.bucketName = bucketName
            item.dateTaken = dateTaken
            item.dateAdded = dateAdded
            item.dateModified = dateModified
            item.latitude = latitude.toString()
            item.longitude = longitude.toString()
            item.duration = duration
            item.width = width
            item.height = height
            // The string id is parsed as a Long and appended to the external video URI, so id "42"
            // adds /42; a non-numeric id throws and the row is skipped.
            item.contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id.toLong())
            return item
        }
        return null
    }

    private fun fileExists(path: String): Boolean {
        return !TextUtils.isEmpty(path) && File(path).exists()
    }

    inner class VideoLoaderCallbacks : LoaderManager.LoaderCallbacks<Cursor> {

        private val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DURATION
        )

        /**
         * This order carries through to the flat list and to the items inside each folder.
         */
        private val sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC"

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            Log.d(TAG, "onCreateLoader")
            // Both branches build the same query, so the id only changes how CursorTask shapes
            // results.
            return when (id) {
                LOADER_ALL -> {
                    CursorLoader(activity, uri, projection, selection, selectionArgs.toTypedArray(), sortOrder)
                }
                else -> {
                    CursorLoader(activity, uri, projection, selection, selectionArgs.toTypedArray(), sortOrder)
                }
            }
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            Log.d(TAG, "onLoadFinished data.count=" + data?.count)
            // A null or empty cursor is answered at once with an empty list, without using the
            // executor.
            if (data == null || data.count <= 0) {
                dispatchResults(emptyList())
                return
            }
            // Row parsing and file checks run on the shared executor.
            ExecutorHolder.getExecutor().execute(CursorTask(data, loader))
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {}

        /**
         * Folders are keyed by bucket id and ordered by first appearance, found by linear scan:
         * items in buckets A, B, A give folder A with two items, then folder B.
         */
        private fun groupByBucket(items: List<VideoItem>): List<Folder<MediaItem>> {
            val folders = mutableListOf<Folder<MediaItem>>()
            for (item in items) {
                val folder = folders.find { it.id == item.bucketId }
                if (folder != null) {
                    folder.addChild(item)
                } else {
                    val newFolder = Folder<MediaItem>(item.bucketId, item.bucketName)
                    newFolder.addChild(item)
                    folders.add(newFolder)
                }
            }
            return folders
        }

        private inner class CursorTask(
            private val cursor: Cursor,
            private val loader: Loader<Cursor>
        ) : Runnable {
            override fun run() {
                try {
                    val items = mutableListOf<VideoItem>()
                    // The do-while reads row 0 before calling moveToNext, which relies on
                    // onLoadFinished having ensured at least one row.
                    cursor.moveToFirst()
                    do {
                        try {
                            val item = buildItem(cursor)
                            // A row that throws is skipped without ending the loop, and videos
                            // with zero or negative duration are dropped.
                            if (item != null && item.duration > 0L) {
                                items.add(item)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } while (cursor.moveToNext())
                    val results = mutableListOf<MediaItem>()
                    // An id other than these two leaves results empty, which is still dispatched.
                    when (loader.id) {
                        LOADER_ALL -> results.addAll(items)
                        // For this id callbacks receive Folder objects as MediaItems instead of
                        // videos.
                        LOADER_CATEGORY -> results.addAll(groupByBucket(items))
                    }
                    dispatchResults(results)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dispatchResults(emptyList())
                }
            }
        }
    }

    companion object {
        /**
         * LOADER_ALL yields a flat list of videos, LOADER_CATEGORY a list of folders grouped by
         * bucket.
         */
        const val LOADER_ALL = 0
        private const val LOADER_CATEGORY = 1
        private const val TAG = "VideoLoader"
    }
}
