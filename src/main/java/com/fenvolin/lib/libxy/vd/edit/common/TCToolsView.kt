/*
 * Shows a row of three image buttons inflated from a layout and keeps track of which one is
 * highlighted. Every constructor runs initViews, which inflates the layout into this frame and
 * routes all three button clicks to onClick. onClick first swaps the drawables so only the tapped
 * button shows its pressed image, then tells the registered ToolsListener, if there is one.
 * selectCut applies the cut highlight from outside without firing any callback.
 */
package com.fenvolin.lib.libxy.vd.edit.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import com.fenvolin.lib.libxy.R

class TCToolsView : FrameLayout, View.OnClickListener {
    private var listener: ToolsListener? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        initViews()
    }

    /**
     * Must run before any select method. Those methods look the buttons up by id, and the lookups
     * only succeed once the layout has been inflated into this view.
     */
    private fun initViews() {
        inflate(context, R.layout.xy_layout_tools_view, this)
        findViewById<ImageButton>(R.id.btn_cut).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_motion_filter).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_filter).setOnClickListener(this)
    }

    /**
     * The highlight changes before the listener runs, so a listener that reads the buttons already
     * sees the new state.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_motion_filter -> {
                selectMotionFilter()
                listener?.onMotionFilter()
            }
            R.id.btn_cut -> {
                selectCut2()
                listener?.onCut()
            }
            R.id.btn_filter -> {
                selectFilter()
                listener?.onFilter()
            }
        }
    }

    /**
     * Replaces any earlier listener. Until one is set, clicks only change the highlight.
     */
    fun setOnItemClickListener(listener: ToolsListener) {
        this.listener = listener
    }

    /**
     * Highlights the cut button without calling onCut on the listener.
     */
    fun selectCut() {
        selectCut2()
    }

    /**
     * Each select method sets all three images, so the previous highlight is cleared whichever
     * button had it.
     */
    private fun selectMotionFilter() {
        findViewById<ImageButton>(R.id.btn_cut).setImageResource(R.drawable.xy_ic_cut)
        findViewById<ImageButton>(R.id.btn_motion_filter).setImageResource(R.drawable.xy_ic_motion_pressed)
        findViewById<ImageButton>(R.id.btn_filter)
            .setImageResource(R.drawable.xy_ic_beautiful)
    }

    private fun selectFilter() {
        findViewById<ImageButton>(R.id.btn_cut).setImageResource(R.drawable.xy_ic_cut)
        findViewById<ImageButton>(R.id.btn_motion_filter).setImageResource(R.drawable.xy_ic_motion)
        findViewById<ImageButton>(R.id.btn_filter)
            .setImageResource(R.drawable.xy_ic_beautiful_press)
    }

    private fun selectCut2() {
        findViewById<ImageButton>(R.id.btn_cut).setImageResource(R.drawable.xy_ic_cut_press)
        findViewById<ImageButton>(R.id.btn_motion_filter).setImageResource(R.drawable.xy_ic_motion)
        findViewById<ImageButton>(R.id.btn_filter)
            .setImageResource(R.drawable.xy_ic_beautiful)
    }

    interface ToolsListener {
        fun onCut()

        fun onFilter()

        fun onMotionFilter()
    }
}
