/*
 * Base of the closed set of shader effects, each supplying a type, a label and fragment shader
 * source.
 */
package com.fenvolin.lib.libxy.vd.effect

import android.graphics.Color

sealed class Effect {

    abstract val type: Int
    abstract val name: String
    abstract val shader: String

    val color: Int get() {
        return if (type <= 5) {
            EffectRegistry.colors[type - 1]
        } else {
            // Types above 5 get a derived colour with alpha 180; type 6 gives hue 102, saturation
            // 0.5 and value 0.6.
            Color.HSVToColor(180, floatArrayOf(type * 77 % 360f, type % 3 * 0.1f + 0.5f, type % 3 * 0.1f + 0.6f))
        }
    }
}
