/*
 * A singleton factory function; invoking it or calling createProgressDialog returns a new
 * CustomProgressDialog each time.
 */
package com.fenvolin.lib.libxy.record

import com.fenvolin.lib.libxy.common.view.CustomProgressDialog

internal object CustomProgressDialogFactory : () -> CustomProgressDialog {
  override fun invoke(): CustomProgressDialog {
    return createProgressDialog()
  }

  fun createProgressDialog(): CustomProgressDialog {
    return CustomProgressDialog()
  }
}
