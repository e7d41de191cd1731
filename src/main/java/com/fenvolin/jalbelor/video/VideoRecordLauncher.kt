package com.fenvolin.jalbelor.video

import android.content.Context
import android.content.Intent
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.libxy.vd.record.VideoRecordActivity

/**
 * The intents of libxy's record and edit screens, for the pages that start them.
 */
object VideoRecordLauncher {

    /** libxy's record screen. */
    fun getVideoRecordIntent(context: Context): Intent = Intent(context, VideoRecordActivity::class.java)

    /** libxy's editor; the caller adds the file (key_video_editor_path). */
    fun getVideoEditIntent(context: Context): Intent = Intent(context, VideoEditorActivity::class.java)
}
