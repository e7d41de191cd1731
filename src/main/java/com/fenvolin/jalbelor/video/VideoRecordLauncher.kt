package com.fenvolin.jalbelor.video

import android.content.Context
import android.content.Intent
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity

/**
 * The intents of libxy's record and edit screens, for the pages that start them.
 */
object VideoRecordLauncher {

    /** libxy's record screen (vd/record/VideoRecordActivity), named by class as it comes into the build with the recorder. */
    fun getVideoRecordIntent(context: Context): Intent =
        Intent().setClassName(context, "com.fenvolin.lib.libxy.vd.record.VideoRecordActivity")

    /** libxy's editor; the caller adds the file (key_video_editor_path). */
    fun getVideoEditIntent(context: Context): Intent = Intent(context, VideoEditorActivity::class.java)
}
