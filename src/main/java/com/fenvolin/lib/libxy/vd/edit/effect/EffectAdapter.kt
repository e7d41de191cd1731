/*
 * Lists every effect from EffectRegistry as a coloured button and turns touches on those buttons
 * into press and release callbacks. A press is reported only after the finger stays down for 150
 * ms without drifting sideways more than the touch slop. The release callback fires only if a
 * press was reported. The touch-state fields belong to the adapter, not to each listener, so all
 * buttons share them.
 */
package com.fenvolin.lib.libxy.vd.edit.effect

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.util.ShapeStyle
import com.fenvolin.lib.libxy.util.setShapeStyles
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.libxy.vd.effect.Effect
import com.fenvolin.lib.libxy.vd.effect.EffectRegistry

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

internal class EffectAdapter(
    private val activity: VideoEditorActivity,
    private val callback: (View, TouchStatus, Effect) -> Unit
) : RecyclerView.Adapter<EffectVH>() {
    /**
     * Falls back to 5 pixels if reading the system slop throws. Being lazy, the lookup first
     * happens on the first ACTION_MOVE.
     */
    private val touchSlop by lazy {
        try {
            ViewConfiguration.get(activity).scaledTouchSlop;
        } catch (ex: Exception) {
            5;
        }
    }


    override fun onBindViewHolder(holder: EffectVH, position: Int) {
        bindEffect(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectVH {
        return createItemViewHolder(parent, viewType)
    }

    /**
     * bindEffect indexes the same list by position, so the count and the bound items come from one
     * source.
     */
    override fun getItemCount(): Int {
        return EffectRegistry.effects.size
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): EffectVH {
        val root =
            LayoutInflater.from(parent.context).inflate(R.layout.xy_item_effect_button, parent, false)
        val btnDrawable = GradientDrawable()
        root.background
        root.findViewById<Button>(R.id.button).background =
            btnDrawable
        return EffectVH(root)
    }

    fun bindEffect(holder: EffectVH, position: Int) {
        val effect = EffectRegistry.effects[position]
        val root = holder.itemView
        val btn = root.findViewById<Button>(R.id.button)
        btn.text = effect.name
        val style = ShapeStyle(shape = 1, solidColor = effect.color, radius = 200f)
        btn.setShapeStyles(style)
        // Each bind installs a fresh listener for this position's effect, replacing the one left
        // from the item the holder showed before.
        btn.setOnTouchListener(EffectTouchListener(effect))
    }

    /**
     * X of the last ACTION_DOWN, which ACTION_MOVE uses to measure drift. It is reset to 0 on
     * release.
     */
    private var downX = 0f

    /**
     * True once the delayed PRESS has fired. It gates the UP callback and makes later downs be
     * ignored until release.
     */
    private var pressed = false

    /**
     * Set on down and cleared by release or drift. The delayed job checks it, so a quick tap or a
     * swipe never reports PRESS.
     */
    private var pendingPress = false

    /**
     * Cancelled on each new down, so at most one delayed press from this adapter is waiting.
     */
    private var pressJob: Job? = null

    private inner class EffectTouchListener(private val effect: Effect) : View.OnTouchListener {

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            var action = motionEvent.action
            // While a press is active, a new down is refused with false, so the new gesture is not
            // claimed.
            if (pressed && action == MotionEvent.ACTION_DOWN) return false
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    pendingPress = true
                    downX = motionEvent.x

                    val scope = MainScope()
                    pressJob?.cancel()
                    // For example, a down at 0 ms and an up at 100 ms clear pendingPress, so at
                    // 150 ms the job sees false and sends nothing. Holding past 150 ms sends
                    // PRESS.
                    pressJob = scope.launch {
                        delay(150L)
                        if (pendingPress) {
                            callback(view, TouchStatus.PRESS, effect)
                            pressed = true
                        }
                    }
                    // Returning true claims the gesture, so the button keeps receiving MOVE and
                    // UP. Every other action returns false.
                    return true
                }
                // CANCEL is handled like UP, so an interrupted gesture still ends an active press.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (pressed) {
                        callback(view, TouchStatus.UP, effect)
                        pressed = false
                    }
                    downX = 0f
                    pendingPress = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Horizontal movement away from the down point beyond touchSlop cancels the
                    // pending press.
                    if (abs(motionEvent.x - downX) > touchSlop) {
                        pendingPress = false
                    }
                }
                else -> {
                }
            }
            return false
        }
    }
}
