/*
 * Undoes what export start did: it re-enables the done button and clears exporting. ExportListener
 * calls it after every ending callback.
 */
package com.fenvolin.lib.libxy.vd.edit

import android.widget.TextView
import com.fenvolin.lib.libxy.R

internal class RestoreDoneButton(
    private val activity: VideoEditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.findViewById<TextView>(R.id.view_done).isEnabled = true
        activity.findViewById<TextView>(R.id.view_done).isClickable = true
        activity.exporting = false
    }
}
