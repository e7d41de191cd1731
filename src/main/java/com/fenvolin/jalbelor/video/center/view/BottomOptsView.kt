package com.fenvolin.jalbelor.video.center.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvolin.jalbelor.video.R

/**
 * The bar under the manager's lists: option buttons (the first one primary), and in the batch
 * page the check-all box with the count of checked videos.
 */
class BottomOptsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.video_layout_bottom_opt_menus, this)
    }

    private val buttons: LinearLayout get() = findViewById(R.id.opt_main)
    private val checkAll: View get() = findViewById(R.id.check_all)

    /** Options only, no check-all. */
    fun clearOptions() {
        buttons.removeAllViews()
        checkAll.visibility = View.GONE
        findViewById<View>(R.id.select_count).visibility = View.GONE
    }

    /** The batch bar: check-all and count, no buttons yet. */
    fun reset() {
        buttons.removeAllViews()
        checkAll.visibility = View.VISIBLE
        findViewById<View>(R.id.select_count).visibility = View.VISIBLE
    }

    fun addPrimaryOption(text: String, listener: (View) -> Unit) = add(text, R.drawable.btn_accent_round_corners, listener)

    fun addOption(text: String, listener: (View) -> Unit) = add(text, R.drawable.btn_white_round_corners, listener)

    fun addButton(text: String, listener: (View) -> Unit) = addPrimaryOption(text, listener)

    fun setOnCheckAllClickListener(listener: (View) -> Unit) = checkAll.setOnClickListener(listener)

    private fun add(text: String, background: Int, listener: (View) -> Unit) {
        val button = TextView(context)
        button.text = text
        button.gravity = android.view.Gravity.CENTER
        button.setBackgroundResource(background)
        button.setOnClickListener(listener)
        buttons.addView(button, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }
}
