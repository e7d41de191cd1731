/*
 * Wraps one non-cancelable AlertDialog that shows either a short text tip or a progress readout
 * with an optional cancel button. The dialog is built lazily on first use. tip and progress both
 * call show first, which displays the dialog only if it is hidden and sizes it to 180 dp wide.
 * cancelAction runs when the cancel button is tapped and also when a tip closes itself.
 */
package com.fenvolin.lib.libxy.common.view

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.util.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class XYProgressView(private val context: Context, private val hideCancel: Boolean = false) {

    var cancelAction: (() -> Unit)? = null
    /**
     * hideCancel only sets the button's first visibility; tip and progress change it later.
     */
    private val pop by lazy {
        val view = LayoutInflater.from(context).inflate(R.layout.xy_layout_progress_rotate, null)
        view.findViewById<ImageView>(R.id.view_cancel).visibility = if (hideCancel) View.INVISIBLE else View.VISIBLE
        view.findViewById<ImageView>(R.id.view_cancel).setOnClickListener {
            cancelAction?.invoke()
            dismiss()
        }
        AlertDialog.Builder(context, R.style.XYTheme_Video_Dialog).setCancelable(false).setView(view).create()
    }

    fun tip(tip: String, delay: Long = 1500, dismiss: Boolean = true) {
        show()
        // tip hides the progress widgets and the cancel button, and a later progress call shows
        // them again.
        pop.findViewById<TextView>(R.id.text_desc).visibility = View.GONE
        pop.findViewById<ImageView>(R.id.view_cancel).visibility = View.GONE
        pop.findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
        pop.findViewById<TextView>(R.id.text_progress).visibility = View.GONE
        pop.findViewById<TextView>(R.id.text_title).text = tip
        // With dismiss false, the tip stays up until the caller dismisses it.
        if (!dismiss) return
        if (delay > 0) {
            // With the default delay of 1500, cancelAction runs and the dialog closes 1.5 s later
            // on the main thread.
            MainScope().launch {
                val deferred = async(Dispatchers.IO) { delay(delay) }
                deferred.await()
                cancelAction?.invoke()
                dismiss()
            }
        } else {
            cancelAction?.invoke()
            dismiss()
        }
    }

    fun progress(tip: String, progress: String) {
        show()
        pop.findViewById<TextView>(R.id.text_title).text = tip
        pop.findViewById<TextView>(R.id.text_desc).visibility = View.VISIBLE
        pop.findViewById<TextView>(R.id.text_progress).visibility = View.VISIBLE
        pop.findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
        // The cancel button comes back only when hideCancel is false, because tip hid it.
        if (!hideCancel) pop.findViewById<ImageView>(R.id.view_cancel).visibility = View.VISIBLE
        pop.findViewById<TextView>(R.id.text_progress).text = progress
    }

    fun dismiss() {
        // Any exception thrown while dismissing is swallowed.
        if (pop.isShowing) try {
            pop.dismiss()
        } catch (e: Exception) {
        }
    }

    private fun show() {
        if (!pop.isShowing) {
            pop.show()
            // The width goes through dpToPx, so XYLibrary.initialize must already have run.
            pop.window?.setLayout(dpToPx(180), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

}
