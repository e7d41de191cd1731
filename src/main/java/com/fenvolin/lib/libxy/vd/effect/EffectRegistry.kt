/*
 * Builds one shared list of effect instances and a table of five colours, each with alpha 180 of
 * 255.
 */
package com.fenvolin.lib.libxy.vd.effect

import android.graphics.Color

private val COLORS = intArrayOf(
        Color.argb(180, 236, 95, 155),
        Color.argb(180, 236, 132, 53),
        Color.argb(180, 31, 188, 182),
        Color.argb(180, 68, 159, 243),
        Color.argb(180, 110, 167, 69)
)

object EffectRegistry {
// For each effect class shown here, type equals its index in this list plus one, e.g.
// IllusionEffect at index 6 has type 7.
val effects: List<Effect> = listOf(
    FadeInEffect(),
    FadeOutEffect(),
    FlashWhiteEffect(),
    SoulOutEffect(),
    GridEffect(),
    ScaleEffect(),
    IllusionEffect(),
    UpDownMirrorEffect(),
    LeftRightMirrorEffect(),
    FourSplitEffect(),
    MosaicEffect(),
    GlitchEffect(),
    ShakeEffect(),
    SketchEffect()
)

val colors = COLORS
}
