/*
 * Drives the editor screen through one export. At start it disables the done button and shows
 * progress. It then updates the percentage, and on success, stop, error or release it calls
 * restore to re-enable the button and clear exporting. The progress view's cancelAction acts as a
 * flag: updates are shown only while it is set, and success clears it.
 */
package com.fenvolin.lib.libxy.vd.edit

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.vlog
import com.jalnelix.android.lib.media.mediakit.core.MediaExporter

internal class ExportListener(
    val activity: VideoEditorActivity,
    private val exportPath: String,
    private val restore: RestoreDoneButton
) : MediaExporter.MediaExportListener {

    override fun onExportStart() {
        activity.findViewById<TextView>(R.id.view_done).isEnabled = false
        activity.findViewById<TextView>(R.id.view_done).isClickable = false
        activity.workLoadingProgress.cancelAction = ExportCancelAction(this)
        activity.workLoadingProgress.progress("视频生成中", "0%")
    }

    override fun onExportProcess(progress: Float) {
        activity.workLoadingProgress.cancelAction?.let {
            // For example, a progress of 0.456 shows as 45%.
            activity.workLoadingProgress.progress("视频生成中", "${(progress * 100).toInt()}%")
        }
    }

    override fun onExportSuccess() {
        activity.workLoadingProgress.cancelAction = null
        activity.workLoadingProgress.dismiss()
        activity.createThumbFile(exportPath)
        restore()
    }

    override fun onExportStop() {
        activity.workLoadingProgress.dismiss()
        restore()
    }

    override fun onExportError(e: Exception?) {
        // The progress view stays up behind the dialog until its button runs
        // ExportErrorDialogListener.
        e?.printStackTrace()
        AlertDialog.Builder(activity)
            .setTitle("生成视频错误")
            .setMessage("${e?.message}")
            .setPositiveButton("确定", ExportErrorDialogListener(this))
            .create().show()
        vlog.eu(
            "LibXuanyuan",
            "VideoEditError",
            "errMsg", e?.stackTraceToString()
        )
        restore()
    }

    override fun onExportRelease() {
        activity.workLoadingProgress.dismiss()
        restore()
    }
}
