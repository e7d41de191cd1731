/*
 * Builds a horizontal video trim strip from a thumbnail RecyclerView, a ColorfulProgress bar that
 * scrolls with it, an XYRangerView for picking start and end, and a position indicator. Only the
 * four-argument constructor inflates the layout and wires these children. Scrolling the thumbnails
 * shifts the selection by the scrolled time, while dragging the handles sets it directly. Both
 * paths clamp the selection to [0, totalDuration], report it through optListener and move the
 * indicator via updatePosition. Colored marks record effects from currentTimeMs and are removed
 * last-first.
 */
package com.fenvolin.lib.libxy.vd.edit.timeline

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.util.dpToPx
import com.fenvolin.lib.libxy.util.getScreenWidth
import kotlin.LazyThreadSafetyMode

class VideoTrimView : FrameLayout {

    private val logTag = VideoTrimView::class.java.simpleName
    private val EDGE_PADDING = dpToPx(12)
    private val BAR_HEIGHT = dpToPx(50)
    /**
     * Looked up in the inflated layout, so it must not be read before setupViews inflates it.
     */
    private val colorfulView: ColorfulProgress by lazy (LazyThreadSafetyMode.NONE){
        findViewById<ColorfulProgress>(R.id.colorful)
    }
    /**
     * Captures leftProgress and rightProgress on first access, which happens in setupRangeView
     * after setupViews has set them.
     */
    val rangeView: XYRangerView by lazy {
        XYRangerView(context, leftProgress, rightProgress, EDGE_PADDING, BAR_HEIGHT)
    }
    /**
     * First touched when the recycler adapter is set, after thumbWidth is computed, so it gets the
     * real width.
     */
    val adapter: ThumbnailAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ThumbnailAdapter(thumbWidth, BAR_HEIGHT)
    }
    private val BITMAP_COUNT = 8
    private val SIDE_WIDTH = dpToPx(35)

    var optListener:TrimListener? = null
    private var leftProgress = 0L
    private var rightProgress = 0L
    var currentTimeMs: Long = 0
        private set
    /**
     * Running sum of horizontal scroll deltas, used as the negative left margin that keeps
     * colorfulView aligned with the thumbnails.
     */
    private var scrollDistance = 0
    /**
     * Time offset of the scrolled track, added to the handle values to make them absolute.
     */
    private var scrollTimeMs = 0L
    private var marking = false
    //毫秒每像素
    var averageMsPx: Float = 0.toFloat()
    //像素每毫秒
    var averagePxMs: Float = 0.toFloat()
    var thumbWidth: Int = 0
    //缩略图高
    var thumbHeight: Int = 0

    /**
     * Pixel width between side and edge paddings, holding BITMAP_COUNT thumbnails.
     */
    private var trackWidth: Int = 0

    private var totalDuration = 0L
    private var minInterval = 0L
    private var maxInterval = 0L

    var thumbnailsCount: Int = 0

    constructor(context: Context, totalDuration: Long, minInterval: Long, maxInterval: Long) : super(context) {
        this@VideoTrimView.totalDuration = totalDuration
        this@VideoTrimView.minInterval = minInterval
        this@VideoTrimView.maxInterval = maxInterval
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.xy_layout_video_trim, this)

        leftProgress = 0
        rightProgress = totalDuration
        thumbnailsCount = BITMAP_COUNT
        // The visible track spans at most maxInterval; e.g. totalDuration 30000 and maxInterval
        // 10000 give rightProgress 10000 and 24 thumbnails, three track widths.
        if (totalDuration > maxInterval) {
            rightProgress = maxInterval
            thumbnailsCount = (BITMAP_COUNT * (totalDuration.toDouble() / maxInterval)).toInt()
        }

        val screenWidth = context.getScreenWidth()
        trackWidth = (screenWidth - SIDE_WIDTH * 2 - EDGE_PADDING * 2)
        // Integer division; e.g. a 798px track gives 99px thumbnails.
        this.thumbWidth = trackWidth / BITMAP_COUNT
        thumbHeight = BAR_HEIGHT

        // leftProgress is 0 here, so the two rates are reciprocals; 10000ms over 798px gives about
        // 12.53 ms/px.
        averageMsPx = rightProgress.toFloat() / trackWidth.toFloat()
        averagePxMs = trackWidth.toFloat() / (rightProgress - leftProgress).toFloat()

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler.addItemDecoration(ThumbnailSpacingDecoration(SIDE_WIDTH + EDGE_PADDING, BITMAP_COUNT, thumbnailsCount))

        recycler.adapter = adapter
        // Returning false leaves scrolling to the RecyclerView; a down touch only clears marking.
        recycler.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> setMarking(false)
            }
            false
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val scrollX = getScrollXDistance()
                scrollDistance += dx
                // At the start position scrollX is -(SIDE_WIDTH + EDGE_PADDING), so the sum is 0
                // and scrollTimeMs is 0.
                scrollTimeMs = (averageMsPx * (SIDE_WIDTH + EDGE_PADDING + scrollX).toFloat()).toLong()
                leftProgress = rangeView.selectedMinValue + scrollTimeMs
                rightProgress = rangeView.selectedMaxValue + scrollTimeMs
                if (leftProgress < 0){
                    leftProgress = 0
                }
                if (rightProgress > totalDuration){
                    rightProgress = totalDuration
                }
                if (optListener != null) {
                    optListener!!.onTrimChanged(leftProgress, rightProgress)
                    // At the start position the trim is still reported but the position change is
                    // not.
                    if (scrollX != -(SIDE_WIDTH + EDGE_PADDING)) {
                        optListener!!.onPositionChanged(leftProgress)
                    }
                }
                val params = colorfulView.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = -scrollDistance
                colorfulView.requestLayout()
                updatePosition()
            }
        })
        colorfulView.setViewSize((thumbnailsCount * thumbWidth).toFloat(), BAR_HEIGHT.toFloat())

        setupRangeView()
        addView(rangeView)
    }

    private fun setupRangeView() {
        rangeView.selectedMinValue = leftProgress
        rangeView.selectedMaxValue = rightProgress
        rangeView.setPadding(SIDE_WIDTH, 0, SIDE_WIDTH, 0)
        rangeView.setMinInterval(minInterval)
        rangeView.setNotifyWhileDragging(true)
        rangeView.setOnRangeSeekBarChangeListener(object : XYRangerView.OnRangeSeekBarChangeListener{
            override fun onRangeSeekBarValuesChanged(bar: XYRangerView, minValue: Long, maxValue: Long, thumbIndex: Int, isActive: Boolean, thumb: XYRangerView.Thumb?) {
                if (thumbIndex == 0) {
                    optListener?.onStartTrim()
                }
                // Handle values are relative to the visible track; adding scrollTimeMs makes them
                // absolute times.
                leftProgress = minValue + scrollTimeMs
                rightProgress = maxValue + scrollTimeMs
                if (leftProgress < 0){
                    leftProgress = 0
                }
                if (rightProgress > totalDuration){
                    rightProgress = totalDuration
                }
                optListener?.onTrimChanged(leftProgress, rightProgress)
                updatePosition(leftProgress)
                optListener?.onPositionChanged(leftProgress)
            }
        })
    }

    /**
     * Maps an absolute time to a pixel on colorfulView; e.g. 5000ms at 0.0798 px/ms with 141px
     * padding gives about 540.
     */
    private fun msToPx(ms: Long): Float {
        return ms * averagePxMs + SIDE_WIDTH + EDGE_PADDING
    }

    /**
     * Subtracting leftProgress and adding selectedMinValue removes the scroll offset unless
     * clamping changed leftProgress, placing the indicator on the visible track.
     */
    private fun indicatorPx(ms: Long): Float {
        return (ms - leftProgress + rangeView.selectedMinValue) * averagePxMs + SIDE_WIDTH + EDGE_PADDING
    }


    /**
     * Lets Java call it with zero, one or two arguments; the default time is leftProgress read at
     * call time.
     */
    @JvmOverloads
    fun updatePosition(time: Long = leftProgress, scrollIndicator: Boolean = true) {
        currentTimeMs = time
        if (scrollIndicator){
            setIndicatorMargin(indicatorPx(time).toInt())
        }
        colorfulView.setCurPosition(msToPx(time))
    }

    fun addThumbnail(bitmap: Bitmap) {
        adapter.addBitmap(bitmap)
    }

    fun clearThumbnails() {
        adapter.clearBitmaps()
    }

    /**
     * Moves the position to the removed mark's start, or to leftProgress when that start lies
     * outside the selection, then reports it.
     */
    fun removeLastEffect(): ColorfulProgress.MarkInfo? {
        val markInfo = colorfulView.removeLastMark()
        if (markInfo != null) {
            Log.d(logTag,"deleteLastMark startTimeMs = ${markInfo.time}  leftProgress = $leftProgress")
            if (markInfo.time < leftProgress || markInfo.time > rightProgress){
                markInfo.time = leftProgress
            }
            updatePosition(markInfo.time)
            optListener?.onPositionChanged(currentTimeMs)
        }
        return markInfo
    }

    fun hasNoEffects(): Boolean {
        val list = colorfulView.mMarkInfoList
        // A null list counts as having no effects.
        return list == null || list.isEmpty()
    }

    fun startEffect(color: Int) {
        // The mark starts at currentTimeMs, the time last given to updatePosition.
        colorfulView.addMark(color, currentTimeMs)
    }

    fun stopEffect() {
        colorfulView.endLastMark()
    }

    /**
     * Treats every item as having the first visible item's width; e.g. position 2, width 99, left
     * -30 gives 228. Returns 0 when no item view is found.
     */
    private fun getScrollXDistance(): Int {
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        val layoutManager = recycler.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisibleChildView = layoutManager.findViewByPosition(position) ?: return 0
        val itemWidth = firstVisibleChildView.width
        return position * itemWidth - firstVisibleChildView.left
    }

    private fun setIndicatorMargin(margin: Int) {
        val indicator = findViewById<View>(R.id.indicator)
        val params = indicator.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = margin
        // Reassigning the params makes the indicator lay out again at the new margin.
        indicator.layoutParams = params
    }

    /**
     * Only stored here; a touch down on the thumbnails sets it back to false.
     */
    fun setMarking(marking: Boolean) {
        this.marking = marking
    }
}
