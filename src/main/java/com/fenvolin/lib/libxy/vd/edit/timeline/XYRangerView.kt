/*
 * On down, touch picks the handle nearer the finger. Each drag turns x into a value with toValue,
 * clamps it against the other handle and minInterval, stores it and redraws. Drawing maps the same
 * fields back through toX, so the two conversions must stay inverse. Release or cancel clears the
 * handle and reports once, with isActive false.
 */
package com.fenvolin.lib.libxy.vd.edit.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * The trim view's range bar: two handles over the thumbnail strip, dragged within [min, max] ms
 * and at least minInterval apart; the selected values go to the listener while dragging (when
 * notifyWhileDragging) and on release.
 */
class XYRangerView(context: Context, private val min: Long, private val max: Long, private val handleWidth: Int, barHeight: Int) :
    View(context) {

    /**
     * The ordinal is sent as thumbIndex: MIN is 0, MAX is 1.
     */
    enum class Thumb { MIN, MAX }

    interface OnRangeSeekBarChangeListener {
        fun onRangeSeekBarValuesChanged(bar: XYRangerView, minValue: Long, maxValue: Long, thumbIndex: Int, isActive: Boolean, thumb: Thumb?)
    }

    var selectedMinValue = min
    var selectedMaxValue = max
    private var minInterval = 0L
    private var notifyWhileDragging = false
    private var listener: OnRangeSeekBarChangeListener? = null
    /**
     * Null outside a gesture; drag ignores moves while it is null.
     */
    private var pressed: Thumb? = null
    private val paint = Paint().apply { color = Color.WHITE }
    private val shade = Paint().apply { color = Color.argb(120, 0, 0, 0) }

    init {
        minimumHeight = barHeight
    }

    fun setMinInterval(interval: Long) {
        minInterval = interval
    }

    fun setNotifyWhileDragging(notify: Boolean) {
        notifyWhileDragging = notify
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener) {
        this.listener = listener
    }

    /**
     * Pixels between the two handle widths, at least 1 so a width-0 view never divides by zero;
     * e.g. width 400, no padding, handleWidth 20 gives 360.
     */
    private val track get() = (width - paddingLeft - paddingRight - 2 * handleWidth).coerceAtLeast(1)

    /**
     * e.g. min 0, max 10000, track 360, handleWidth 20: value 5000 maps to 20 + 180 = 200; Long
     * division truncates.
     */
    private fun toX(value: Long) = paddingLeft + handleWidth + (value - min) * track / (max - min).coerceAtLeast(1)

    /**
     * Inverse of toX: x 200 gives (200 - 20) * 10000 / 360 = 5000; touches past either end clamp
     * to min or max.
     */
    private fun toValue(x: Float) = (min + (x - paddingLeft - handleWidth) * (max - min) / track).toLong().coerceIn(min, max)

    override fun onDraw(canvas: Canvas) {
        val left = toX(selectedMinValue).toFloat()
        val right = toX(selectedMaxValue).toFloat()
        canvas.drawRect(paddingLeft.toFloat(), 0f, left - handleWidth, height.toFloat(), shade)
        canvas.drawRect(right + handleWidth, 0f, (width - paddingRight).toFloat(), height.toFloat(), shade)
        // The handles sit outside the selected span: the left one ends at its x, the right one
        // starts at its x.
        canvas.drawRect(left - handleWidth, 0f, left, height.toFloat(), paint)
        canvas.drawRect(right, 0f, right + handleWidth, height.toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always barHeight, whatever the parent allows.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), minimumHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // On a tie, as when both handles share an x, MIN is taken.
                val nearMin = Math.abs(event.x - toX(selectedMinValue)) <= Math.abs(event.x - toX(selectedMaxValue))
                pressed = if (nearMin) Thumb.MIN else Thumb.MAX
                drag(event.x)
            }
            MotionEvent.ACTION_MOVE -> drag(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val thumb = pressed ?: return false
                pressed = null
                notifyChange(thumb, false)
            }
        }
        // Returning true keeps move and up events coming after down.
        return true
    }

    private fun drag(x: Float) {
        val thumb = pressed ?: return
        if (thumb == Thumb.MIN) {
            // e.g. selectedMax 8000, minInterval 1000, finger at 7500 stores 7000.
            selectedMinValue = toValue(x).coerceAtMost(selectedMaxValue - minInterval).coerceAtLeast(min)
        } else {
            selectedMaxValue = toValue(x).coerceAtLeast(selectedMinValue + minInterval).coerceAtMost(max)
        }
        invalidate()
        if (notifyWhileDragging) notifyChange(thumb, true)
    }

    private fun notifyChange(thumb: Thumb, active: Boolean) {
        listener?.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue, thumb.ordinal, active, thumb)
    }
}
