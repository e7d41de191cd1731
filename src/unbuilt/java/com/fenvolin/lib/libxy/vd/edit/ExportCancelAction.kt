/*
 * Cancels a running export by calling the activity's stopGenerate.
 */
package com.fenvolin.lib.libxy.vd.edit

internal class ExportCancelAction(private val listener: ExportListener) : () -> Unit {
    override fun invoke() {
        listener.activity.stopGenerate()
    }
}
