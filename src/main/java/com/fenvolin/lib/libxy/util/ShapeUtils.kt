/*
 * Applies a ShapeStyle to a view's current background in place.
 */
package com.fenvolin.lib.libxy.util

import android.graphics.drawable.GradientDrawable
import android.view.View

fun View.setShapeStyles(style: ShapeStyle) {
    val gradient = background
    // Only a GradientDrawable background changes; any other background, or none, stays as it is.
    if (gradient is GradientDrawable) {
        gradient.shape = style.shape
        gradient.setColor(style.solidColor)
        gradient.cornerRadius = style.radius
        gradient.setStroke(
            style.strokeWidth,
            style.strokeColor,
            style.strokeDashWidth,
            style.strokeDashGap
        )
    }
}
