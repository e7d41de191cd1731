package com.fenvolin.lib.libxy.ext

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

/**
 * Bundles GradientDrawable settings for wdSetShapeStyles; the defaults describe a transparent
 * rectangle with no rounding and a zero-width transparent stroke.
 */
data class ShapeStyle(
    val shape: Int = GradientDrawable.RECTANGLE,
    @ColorInt
    val solidColor: Int = Color.TRANSPARENT,
    val radius: Float = 0f,

    val strokeWidth: Int = 0,
    @ColorInt
    val strokeColor: Int = Color.TRANSPARENT,
    val strokeDashWidth: Float = 0f,
    val strokeDashGap: Float = 0f
)
