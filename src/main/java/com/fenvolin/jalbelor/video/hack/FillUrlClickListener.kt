/*
 * Click listener that puts a fixed text into the EditText of the activity's dialog and hides that
 * dialog's tip layout.
 */
package com.fenvolin.jalbelor.video.hack

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.fenvolin.jalbelor.video.R

internal class FillUrlClickListener(private val text: String,
                                    private val activity: HackVideoEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.dialog.findViewById<EditText>(R.id.edit).setText(text)
        activity.dialog.findViewById<LinearLayout>(R.id.layout_tip).visibility = View.GONE
    }
}
