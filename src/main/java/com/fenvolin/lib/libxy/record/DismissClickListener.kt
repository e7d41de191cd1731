/*
 * A shared dialog button listener whose only effect is to dismiss the dialog that was clicked.
 */
package com.fenvolin.lib.libxy.record

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
