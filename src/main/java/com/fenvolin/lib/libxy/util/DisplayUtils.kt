/*
 * Converts dp to whole pixels with the application's display metrics and drops the fraction, so
 * 180 dp at density 2.625 gives 472. It also reads the default display's width in pixels.
 */
package com.fenvolin.lib.libxy.util

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.WindowManager
import com.fenvolin.lib.libxy.XYLibrary

/**
 * 将dp单位转换成px
 */
fun dpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), XYLibrary.app.resources?.displayMetrics).toInt()

fun Context.getScreenWidth(): Int {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val outPoint = Point()
    windowManager.defaultDisplay.getSize(outPoint)
    return outPoint.x
}
