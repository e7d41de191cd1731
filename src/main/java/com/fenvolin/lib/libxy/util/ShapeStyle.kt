/*
 * Settings for GradientDrawable that setShapeStyles applies; every field defaults to zero.
 */
package com.fenvolin.lib.libxy.util

data class ShapeStyle(
    val shape: Int = 0,
    val solidColor: Int = 0,
    val radius: Float = 0f,
    val strokeWidth: Int = 0,
    val strokeColor: Int = 0,
    val strokeDashWidth: Float = 0f,
    val strokeDashGap: Float = 0f
)
