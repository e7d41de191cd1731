/*
 * Draws a recording progress bar in which each finished clip takes a width proportional to its
 * duration over maxDuration, followed by the clip being recorded, a minimum-length marker and a
 * cursor. The caller drives it by calling setProgress while recording, stopRecording at the end of
 * each clip, and markLastClipPending then deleteLastClip to remove clips. Finished clips are
 * stored as clip/divider pairs, and recordedDuration holds their total so that overall progress
 * can be turned into the current clip's length. While not recording, a handler toggles the cursor
 * every 500 ms.
 */
package com.fenvolin.lib.libxy.vd.record.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import com.fenvolin.lib.libxy.R

class RecordProgressView @JvmOverloads constructor(context: Context,
                          attrs: AttributeSet? = null,
                          defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private val mRecordPaint by lazy { Paint() }
    private val mPendingPaint by lazy { Paint() }
    private val mSpacePaint by lazy { Paint() }
    /**
     * Handler() binds to the looper of the thread that first touches it, which is the constructing
     * thread because init calls startBlink.
     */
    private val mHandler by lazy {
        Handler()
    }
    private val mCurClipInfo = ClipInfo()
    /**
     * stopRecording appends entries in pairs, a clip followed by a zero-length divider, so the
     * last clip sits at size - 2; markLastClipPending and deleteLastClip rely on this.
     */
    private val mClipInfoList = ArrayList<ClipInfo>()
    /**
     * Summed length of the finished clips still in the list.
     */
    private var recordedDuration = 0L

    private val mBackgroundColor by lazy { resources.getColor(R.color.record_progress_bg) }
    private val mRecordColor by lazy { resources.getColor(R.color.record_progress) }
    private val mPendingColor by lazy { resources.getColor(R.color.record_progress_pending) }
    private val mSpaceColor by lazy { resources.getColor(R.color.white) }


    private var maxDuration = 0L
    private var minDuration = 0L
    private var cursorVisible = false
    private var recording = false
    private var hasPendingClip = false

    /**
     * Reposts itself every 500 ms, so once started the cursor keeps toggling until stopBlink or
     * cancelBlink clears the handler.
     */
    private val blinkRunnable = object : Runnable {
        override fun run() {
            cursorVisible = !cursorVisible
            mHandler.postDelayed(this, 500)
            invalidate()
        }
    }

    init {
        mRecordPaint.isAntiAlias = true
        mPendingPaint.isAntiAlias = true
        mSpacePaint.isAntiAlias = true
        mRecordPaint.color = mRecordColor
        mPendingPaint.color = mPendingColor
        mSpacePaint.color = mSpaceColor

        startBlink()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(mBackgroundColor)

        var left = 0f
        var passDurationSum = 0L
        mClipInfoList.forEach { info ->
            val tempRight = (passDurationSum + info.duration) / maxDuration.toFloat() * width
            when (info.type) {
                ClipInfo.TYPE_MERGED -> {
                    canvas.drawRect(left, 0f, tempRight, height.toFloat(), mRecordPaint)
                }
                ClipInfo.TYPE_PENDING -> {
                    canvas.drawRect(left, 0f, tempRight, height.toFloat(), mPendingPaint)
                }
                ClipInfo.TYPE_DIVIDER -> {
                    // A divider has zero duration, so tempRight equals left; the white strip is
                    // drawn one divider width to the left of that boundary, over the end of the
                    // previous clip.
                    canvas.drawRect(left - resources.getDimension(R.dimen.ugc_progress_divider), 0f, tempRight, height.toFloat(), mSpacePaint)
                }
            }
            passDurationSum += info.duration
            left = tempRight
        }
        if (mCurClipInfo.duration != 0L) {
            canvas.drawRect(left, 0f, left + mCurClipInfo.duration / maxDuration.toFloat() * width, height.toFloat(), mRecordPaint)
            left += mCurClipInfo.duration.toFloat() / maxDuration * width
        }

        // The minimum-length marker is shown only until the recorded total reaches minDuration.
        if (passDurationSum + mCurClipInfo.duration < minDuration)
            canvas.drawRect(minDuration.toFloat() / maxDuration * width, 0f, minDuration.toFloat() / maxDuration * width + resources.getDimension(R.dimen.ugc_progress_min_pos), height.toFloat(), mSpacePaint)
        // While recording, the cursor is always drawn; otherwise blinkRunnable decides whether it
        // shows.
        if (cursorVisible || recording)
            canvas.drawRect(left, 0f, left + resources.getDimension(R.dimen.ugc_progress_cursor), height.toFloat(), mSpacePaint)
    }

    fun setMaxDuration(maxDuration: Long) {
        this.maxDuration = maxDuration
    }

    fun setMinDuration(minDuration: Long) {
        this.minDuration = minDuration
    }

    /**
     * progress is the total elapsed time including finished clips, so with recordedDuration 3000
     * and progress 4500 the current clip spans 1500. Resuming also turns the first pending clip
     * back to merged.
     */
    fun setProgress(progress: Long) {
        recording = true
        stopBlink()
        if (hasPendingClip){
            for (clipInfo in mClipInfoList) {
                if (clipInfo.type == ClipInfo.TYPE_PENDING) {
                    clipInfo.type = ClipInfo.TYPE_MERGED
                    hasPendingClip = false
                    break
                }
            }
        }
        mCurClipInfo.type = ClipInfo.TYPE_MERGED
        mCurClipInfo.duration = progress - recordedDuration
        invalidate()
    }

    fun stopRecording() {
        recording = false
        recordedDuration += mCurClipInfo.duration
        // store a snapshot so the next clip does not overwrite this one
        mClipInfoList.add(ClipInfo().apply {
            type = mCurClipInfo.type
            duration = mCurClipInfo.duration
        })
        // Zeroing the current clip stops onDraw from drawing it a second time on top of its stored
        // copy.
        mCurClipInfo.duration = 0
        mClipInfoList.add(ClipInfo().apply {
            type = ClipInfo.TYPE_DIVIDER
            duration = 0
        })
        startBlink()
        invalidate()
    }

    /**
     * Needs at least one clip/divider pair; the clip before the trailing divider is then drawn in
     * the pending colour.
     */
    fun markLastClipPending() {
        if (mClipInfoList.size < 2)
            return
        mClipInfoList[mClipInfoList.size - 2].type = ClipInfo.TYPE_PENDING
        hasPendingClip = true
        invalidate()
    }

    /**
     * Removes the trailing divider, then its clip, and subtracts that clip's length so later
     * progress values start from the right offset.
     */
    fun deleteLastClip() {
        if (mClipInfoList.size >= 2) {
            mClipInfoList.removeAt(mClipInfoList.size - 1)
            val removed = mClipInfoList.removeAt(mClipInfoList.size - 1)
            recordedDuration -= removed.duration
        }
        invalidate()
    }

    private fun startBlink() {
        mHandler.postDelayed(blinkRunnable, 500)
    }

    private fun stopBlink() {
        // A null token removes every pending callback and message on this handler, including
        // blinkRunnable.
        mHandler.removeCallbacksAndMessages(null)
    }

    fun cancelBlink(){
        mHandler.removeCallbacksAndMessages(null)
    }

    /** use for display */
    private class ClipInfo{
        /**
         * One of the TYPE constants; the default 0 matches none of them, so an entry with it draws
         * nothing in onDraw.
         */
        var type = 0
        var duration = 0L
        companion object {
            const val TYPE_MERGED = 1
            const val TYPE_PENDING = 2
            const val TYPE_DIVIDER = 3
        }
    }
}
