/*
 * Maps a choice dialog's clicks: index 0 runs the supplied pause-and-download action, and any
 * other index only dismisses the dialog.
 */
package com.fenvolin.jalbelor.video.preview

import android.content.DialogInterface

class SaveChoiceListener(private val pauseAndDownload: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            0 -> {
                pauseAndDownload()
            }
            else ->
                dialog.dismiss()
        }
    }
}
