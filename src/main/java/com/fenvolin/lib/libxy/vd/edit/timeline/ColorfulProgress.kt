/*
 * Draws a horizontal bar: a background rectangle sized by setViewSize, then one colored rectangle
 * per mark on top of it. Callers move curPosition with setCurPosition, and marks are tied to that
 * position: addMark opens a mark there, endLastMark closes the newest mark there, and
 * removeLastMark drops it. Open marks stretch to the current position on every draw, so they grow
 * as the position advances.
 */
package com.fenvolin.lib.libxy.vd.edit.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.fenvolin.lib.libxy.R
import kotlin.LazyThreadSafetyMode

class ColorfulProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :View(context, attrs, defStyleAttr) {

    private val paint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint()
    }

    /**
     * Shared by all marks; drawColorMarks resets its color for each mark.
     */
    private val colorPaint: Paint by lazy(LazyThreadSafetyMode.NONE) {
        Paint()
    }

    private val viewRectF: RectF by lazy(LazyThreadSafetyMode.NONE) {
        RectF()
    }

    /**
     * Reused for every mark's rectangle on each draw instead of allocating one per mark.
     */
    private val colorRectF: RectF by lazy(LazyThreadSafetyMode.NONE) {
        RectF()
    }

    private var viewHeight = 0f;

    private var viewWidth = 0f;

    /**
     * Canvas x coordinate where new marks start, where endLastMark closes a mark, and where open
     * marks end.
     */
    private var curPosition = 0f

    init {
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.transparent)
        colorPaint.isAntiAlias = true
    }

    /**
     * The height is also the bottom edge of every mark.
     */
    fun setViewSize(width: Float, height: Float){
        viewRectF.left = 0f
        viewRectF.top = 0f
        viewRectF.right = width
        viewRectF.bottom = height
        viewWidth = width
        viewHeight = height
        invalidate()
    }

    fun setCurPosition(position: Float){
        curPosition = position
        invalidate()
    }

    /**
     * endX keeps its -1 default, so the mark stays open. Nothing is redrawn here, so the mark
     * appears on the next redraw, such as the next setCurPosition.
     */
    fun addMark(color: Int, time: Long){
        val markInfo = MarkInfo()
        markInfo.time = time
        markInfo.startX = curPosition
        markInfo.color = color
        mMarkInfoList.add(markInfo)
    }

    /**
     * Only the newest mark is closed, overwriting endX even if it was already set; an empty list
     * is a no-op, and there is no redraw.
     */
    fun endLastMark(){
        if (mMarkInfoList.lastIndex >= 0){
            mMarkInfoList[mMarkInfoList.lastIndex].endX = curPosition
        }
    }

    /**
     * Returns the removed newest mark, or null when the list is empty.
     */
    fun removeLastMark(): MarkInfo?{
        return if (mMarkInfoList.isNotEmpty()) {
            val removed = mMarkInfoList.removeAt(mMarkInfoList.lastIndex)
            invalidate()
            removed
        } else {
            null
        }
    }

    /**
     * Marks are drawn in list order, so later marks paint over earlier ones where they overlap.
     */
    val mMarkInfoList: MutableList<MarkInfo> by lazy {
        mutableListOf<MarkInfo>()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawColorMarks(canvas);
    }

    private fun drawColorMarks(canvas: Canvas) {
        for (markInfo in mMarkInfoList) {
            colorPaint.color = markInfo.color
            colorRectF.left = markInfo.startX
            colorRectF.top = 0f
            colorRectF.bottom = viewHeight
            // An end of -1 means the mark is still open and follows the current position
            colorRectF.right = if (markInfo.endX == -1f) curPosition else markInfo.endX
            // Keeps left no greater than right when the position moved left of the start; for
            // example, startX 80 with curPosition 30 becomes 30 to 80.
            if (colorRectF.left > colorRectF.right){
                val x = colorRectF.left
                colorRectF.left = colorRectF.right
                colorRectF.right = x
            }
            canvas.drawRect(colorRectF, colorPaint)
        }
    }

    private fun drawBackground(canvas: Canvas) {
        canvas.drawRect(viewRectF, paint)
    }

    /**
     * time is stored by addMark but is not read when drawing.
     */
    inner class MarkInfo {
        var color: Int = 0
        var startX: Float = -1f
        var endX: Float = -1f
        var time: Long = 0
    }
}
