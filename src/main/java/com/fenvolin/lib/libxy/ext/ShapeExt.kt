/*
 * Restyles a view's background drawable in place, but only when it is a GradientDrawable; a null
 * or other background makes each call do nothing.
 */
package com.fenvolin.lib.libxy.ext

import android.graphics.drawable.GradientDrawable
import android.view.View

fun View.wdSetShapeColor(argb: Int) {
    val drawable = this.background as? GradientDrawable
    drawable?.setColor(argb)
}

fun View.wdSetShapeCorners(radius: Float = 0f) {
    val drawable = this.background as? GradientDrawable
    drawable?.cornerRadius = radius
}

fun View.wdSetShapeStroke(
    width: Int,
    argb: Int,
    dashWidth: Float = 0f,
    dashGap: Float = 0f
) {
    val drawable = this.background as? GradientDrawable
    // A dashWidth of 0 draws a solid line, so the defaults give an undashed border.
    drawable?.setStroke(width, argb, dashWidth, dashGap)
}

fun View.wdSetShapeStyles(style: ShapeStyle) {
    val drawable = this.background as? GradientDrawable
    // Every ShapeStyle field is applied, so unset fields reset the drawable, e.g. a transparent
    // fill and no rounding.
    drawable?.apply {
        shape = style.shape
        setColor(style.solidColor)
        cornerRadius = style.radius
        setStroke(
            style.strokeWidth,
            style.strokeColor,
            style.strokeDashWidth,
            style.strokeDashGap
        )
    }
}
