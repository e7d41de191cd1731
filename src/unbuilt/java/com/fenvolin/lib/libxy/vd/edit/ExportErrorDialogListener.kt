/*
 * Dismiss handler for the export error dialog: it also hides the export progress view.
 */
package com.fenvolin.lib.libxy.vd.edit

import android.content.DialogInterface

internal class ExportErrorDialogListener(private val listener: ExportListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.workLoadingProgress.dismiss()
        dialog.dismiss()
    }
}
