/*
 * Shows a message as a short toast, from a thread with a Looper.
 */
package com.fenvolin.lib.libxy.common

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun show(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
