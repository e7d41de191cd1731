/*
 * Turns press-and-hold on eleven effect buttons into timed video effects on a shared editor, each
 * marked as a coloured slice on the timeline. onTouch waits 150 ms after a press, and if the
 * finger is still down, dispatchStartEffect maps the button to an effect number and startEffect
 * records the start time, begins a slice and highlights the button. On release, dispatchStopEffect
 * maps the same button to the same number, and stopEffect pauses, closes the slice, sends the end
 * time and shows the undo row. undoEffect removes the last slice and the last editor effect
 * together. The touching, longPressTriggered and effectActive flags carry state between these
 * calls.
 */
package com.fenvolin.lib.libxy.edit.motion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.edit.EditorWrapper
import com.fenvolin.lib.libxy.edit.TCVideoEditorActivity
import com.fenvolin.lib.libxy.edit.timeline.VideoTrimView
import com.tencent.ugc.TXVideoEditer
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 动效编辑
 */
class MotionEffectFragment : Fragment(), View.OnTouchListener {

    companion object {
    }

    /**
     * Taken from the EditorWrapper singleton in onViewCreated; every call through it uses ?. so
     * editor work is skipped while it is null.
     */
    private var videoEditor: TXVideoEditer? = null
    /**
     * Set true only once startEffect gets past its dragging and trim-view checks; stopEffect
     * returns early while it is false, so a release whose start was refused sends no stop.
     */
    private var effectActive = false
    /**
     * True from DOWN until UP/CANCEL or a move past touchSlop; the delayed start job reads it to
     * decide whether the press still counts.
     */
    private var touching = false
    private var touchStartX = 0f
    /**
     * Shared by all eleven buttons because they share one listener; while it is true, any new DOWN
     * is refused, so a second effect cannot start until UP/CANCEL clears it.
     */
    private var longPressTriggered = false
    /**
     * The pending delayed start; a new DOWN cancels it before launching another, and onDestroyView
     * cancels it too.
     */
    private var pressJob: Job? = null

    /**
     * requireContext throws when the fragment is not attached, so the value falls back to 5
     * pixels; lazy means it is computed on the first MOVE and kept after that.
     */
    private val touchSlop: Int by lazy {
        try {
            ViewConfiguration.get(requireContext()).scaledTouchSlop
        } catch (e: Exception) {
            5
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.xy_fragment_motion, container, false)
    }

    /**
     * All eleven buttons share this fragment as their touch listener, so onTouch and the dispatch
     * methods tell them apart by view id.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoEditor = EditorWrapper.getInstance().videoEditor
        requireView().findViewById<Button>(R.id.btn_soul).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_split).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_light_wave).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_black).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_win_shadow).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_ghost_shadow).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_phantom).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_ghost).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_lightning).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_mirror).setOnTouchListener(this)
        requireView().findViewById<Button>(R.id.btn_illusion).setOnTouchListener(this)

        // A plain click on the undo row removes the most recent effect.
        requireView().findViewById<LinearLayout>(R.id.view_repeal).setOnClickListener {
            undoEffect()
        }
    }

    /**
     * Returns null when the host is not a TCVideoEditorActivity; callers then return without
     * touching the editor.
     */
    private fun getTrimView(): VideoTrimView? {
        (activity as? TCVideoEditorActivity)?.let {
            return it.getTrimView()
        }
        return null
    }

    /**
     * Removes the timeline slice and the editor effect as a pair so the two lists stay in step,
     * then hides the undo row once no slices remain.
     */
    private fun undoEffect() {
        val videoTrimView = getTrimView() ?: return
        videoTrimView.removeLastColorSlice()
        // 动效回删
        videoEditor?.deleteLastEffect()
        if (videoTrimView.isColorSliceEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
        }
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val action = motionEvent.action
        // Refusing DOWN here keeps a second touch from starting another effect while one is
        // running.
        if (longPressTriggered && action == MotionEvent.ACTION_DOWN) {
            return false
        }

        when (action) {
            // Returning true for DOWN keeps MOVE, UP and CANCEL for this gesture coming to the
            // same button.
            MotionEvent.ACTION_DOWN -> {
                touching = true
                touchStartX = motionEvent.x
                pressJob?.cancel()
                // Example: a finger lifted at 100 ms sets touching to false before the 150 ms
                // delay ends, so nothing starts; a finger held past 150 ms starts the effect and
                // sets longPressTriggered.
                pressJob = MainScope().launch {
                    delay(150)
                    if (touching) {
                        dispatchStartEffect(view)
                        longPressTriggered = true
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a rightward move counts: with touchStartX 100 and touchSlop 8, x 109 gives
                // 9 > 8 and cancels a pending start, while any leftward move never does. After the
                // effect has started, clearing touching does not stop it; only UP/CANCEL does.
                if (motionEvent.x - touchStartX > touchSlop) {
                    touching = false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Stops only when the delayed start actually ran, so a quick tap sends no stop.
                if (longPressTriggered) {
                    dispatchStopEffect(view)
                    longPressTriggered = false
                }
                touchStartX = 0F
                touching = false
            }
        }
        return false
    }

    // Effect type ids passed to the video editor
    private fun dispatchStartEffect(view: View) {
        // Each button id maps to a fixed effect number. The same number must appear for that
        // button here, in dispatchStopEffect, and in the matching case of startEffect and
        // stopEffect. An unknown id does nothing.
        when (view.id) {
            R.id.btn_soul -> {
                startEffect(0)
            }
            R.id.btn_split -> {
                startEffect(1)
            }
            R.id.btn_light_wave -> {
                startEffect(3)
            }
            R.id.btn_black -> {
                startEffect(2)
            }
            R.id.btn_win_shadow -> {
                startEffect(4)
            }
            R.id.btn_ghost_shadow -> {
                startEffect(5)
            }
            R.id.btn_phantom -> {
                startEffect(6)
            }
            R.id.btn_ghost -> {
                startEffect(7)
            }
            R.id.btn_lightning -> {
                startEffect(8)
            }
            R.id.btn_mirror -> {
                startEffect(9)
            }
            R.id.btn_illusion -> {
                startEffect(10)
            }
        }
    }

    private fun dispatchStopEffect(view: View) {
        // Mirrors dispatchStartEffect's mapping so the editor is told to stop the same effect
        // number it was told to start.
        when (view.id) {
            R.id.btn_soul -> {
                stopEffect(0)
            }
            R.id.btn_split -> {
                stopEffect(1)
            }
            R.id.btn_light_wave -> {
                stopEffect(3)
            }
            R.id.btn_black -> {
                stopEffect(2)
            }
            R.id.btn_win_shadow -> {
                stopEffect(4)
            }
            R.id.btn_ghost_shadow -> {
                stopEffect(5)
            }
            R.id.btn_phantom -> {
                stopEffect(6)
            }
            R.id.btn_ghost -> {
                stopEffect(7)
            }
            R.id.btn_lightning -> {
                stopEffect(8)
            }
            R.id.btn_mirror -> {
                stopEffect(9)
            }
            R.id.btn_illusion -> {
                stopEffect(10)
            }
        }
    }

    /**
     * Refuses to start while the activity reports a drag and leaves effectActive false, so the
     * later stop turns into a no-op.
     */
    private fun startEffect(effectType: Int) {
        val activity = activity as TCVideoEditorActivity
        if (activity.isDragging()) {
            effectActive = false
            return
        }
        val videoTrimView = getTrimView() ?: return
        // The start time is read before refreshPlayback is called, so the effect begins at the
        // timeline position shown when the hold was recognised.
        val startTime = videoTrimView.getCurrentTimeMs()
        effectActive = true
        activity.refreshPlayback(true)
        videoEditor?.startEffect(effectType, startTime)

        // For each number, the matching button gets its pressed background and a slice opens in
        // that effect's colour.
        when (effectType) {
            0 -> {
                requireView().findViewById<Button>(R.id.btn_soul)
                    .setBackgroundResource(R.drawable.xy_shape_motion_spirit_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.spirit_out_color_press))
            }
            1 -> {
                requireView().findViewById<Button>(R.id.btn_split)
                    .setBackgroundResource(R.drawable.xy_shape_motion_split_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.screen_split_press))
            }
            3 -> {
                requireView().findViewById<Button>(R.id.btn_light_wave)
                    .setBackgroundResource(R.drawable.xy_shape_motion_light_wave_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.light_wave_press))
            }
            2 -> {
                requireView().findViewById<Button>(R.id.btn_black)
                    .setBackgroundResource(R.drawable.xy_shape_motion_dark_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.dark_illusion_press))
            }
            4 -> {
                requireView().findViewById<Button>(R.id.btn_win_shadow)
                    .setBackgroundResource(R.drawable.xy_shape_motion_window_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.win_shadow_color_press))
            }
            5 -> {
                requireView().findViewById<Button>(R.id.btn_ghost_shadow)
                    .setBackgroundResource(R.drawable.xy_shape_motion_ghost_shaddow_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.ghost_shadow_color_press))
            }
            6 -> {
                requireView().findViewById<Button>(R.id.btn_phantom)
                    .setBackgroundResource(R.drawable.xy_shape_motion_phantom_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.phantom_shadow_color_press))
            }
            7 -> {
                requireView().findViewById<Button>(R.id.btn_ghost)
                    .setBackgroundResource(R.drawable.xy_shape_motion_ghost_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.ghost_color_press))
            }
            8 -> {
                requireView().findViewById<Button>(R.id.btn_lightning)
                    .setBackgroundResource(R.drawable.xy_shape_motion_lightning_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.lightning_color_press))
            }
            9 -> {
                requireView().findViewById<Button>(R.id.btn_mirror)
                    .setBackgroundResource(R.drawable.xy_shape_motion_mirror_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.mirror_color_press))
            }
            10 -> {
                requireView().findViewById<Button>(R.id.btn_illusion)
                    .setBackgroundResource(R.drawable.xy_shape_motion_illusion_press)
                videoTrimView.startColorSlice(resources.getColor(R.color.illusion_color_press))
            }
        }
    }

    /**
     * Restores the normal background for the number that was started, then closes the effect at
     * the current position.
     */
    private fun stopEffect(effectType: Int) {
        val videoTrimView = getTrimView() ?: return
        if (!effectActive) {
            return
        }

        when (effectType) {
            0 -> {
                requireView().findViewById<Button>(R.id.btn_soul)
                    .setBackgroundResource(R.drawable.xy_shape_motion_spirit)
            }
            1 -> {
                requireView().findViewById<Button>(R.id.btn_split)
                    .setBackgroundResource(R.drawable.xy_shape_motion_split)
            }
            3 -> {
                requireView().findViewById<Button>(R.id.btn_light_wave)
                    .setBackgroundResource(R.drawable.xy_shape_motion_light_wave)
            }
            2 -> {
                requireView().findViewById<Button>(R.id.btn_black)
                    .setBackgroundResource(R.drawable.xy_shape_motion_dark)
            }
            4 -> {
                requireView().findViewById<Button>(R.id.btn_win_shadow)
                    .setBackgroundResource(R.drawable.xy_shape_motion_window)
            }
            5 -> {
                requireView().findViewById<Button>(R.id.btn_ghost_shadow)
                    .setBackgroundResource(R.drawable.xy_shape_motion_ghost_shadow)
            }
            6 -> {
                requireView().findViewById<Button>(R.id.btn_phantom)
                    .setBackgroundResource(R.drawable.xy_shape_motion_phantom)
            }
            7 -> {
                requireView().findViewById<Button>(R.id.btn_ghost)
                    .setBackgroundResource(R.drawable.xy_shape_motion_ghost)
            }
            8 -> {
                requireView().findViewById<Button>(R.id.btn_lightning)
                    .setBackgroundResource(R.drawable.xy_shape_motion_lightning)
            }
            9 -> {
                requireView().findViewById<Button>(R.id.btn_mirror)
                    .setBackgroundResource(R.drawable.xy_shape_motion_mirror)
            }
            10 -> {
                requireView().findViewById<Button>(R.id.btn_illusion)
                    .setBackgroundResource(R.drawable.xy_shape_motion_illusion)
            }
        }
        (activity as TCVideoEditorActivity).pausePlayback()
        // The slice is closed and the end time is read after playback pauses. Example: started at
        // 2000 ms and released at 3500 ms, the editor gets stopEffect(type, 3500) and the slice
        // covers 2000–3500 ms.
        videoTrimView.stopColorSlice()
        val endTime = videoTrimView.getCurrentTimeMs()
        videoEditor?.stopEffect(effectType, endTime)
        // Undo becomes available once at least one effect has been stopped; undoEffect hides it
        // again when no slices are left.
        requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // Cancelling the pending start keeps it from reaching requireView after the view is gone,
        // where it would throw.
        pressJob?.cancel()
        super.onDestroyView()
    }

}
