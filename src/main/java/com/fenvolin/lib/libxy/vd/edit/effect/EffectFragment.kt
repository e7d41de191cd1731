/*
 * Hosts a horizontal list of effect buttons and turns each press and release into a timed effect
 * on the video. On PRESS it starts playback, records the effect at the trim view's current time
 * and starts marking the trim view. The matching UP pauses, stops the marking, seeks the
 * controller to the new position and shows view_repeal. Clicking view_repeal removes the last
 * effect. The active flag links the two, so UP only acts after an accepted PRESS.
 */
package com.fenvolin.lib.libxy.vd.edit.effect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.vd.EffectController
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.libxy.vd.effect.Effect

/**
 * Motion Effect tool
 */
class EffectFragment : Fragment() {

    /**
     * Set only when a press was accepted. onEffectUp returns early while it is false.
     */
    private var active = false

    val isActive get() = active

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.xy_fragment_motion_vd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The host is cast to VideoEditorActivity, so this throws ClassCastException in any other
        // activity.
        requireView().findViewById<RecyclerView>(R.id.rv).adapter =
            EffectAdapter(requireActivity() as VideoEditorActivity) { view, status, effect ->
                when (status) {
                    TouchStatus.PRESS -> onEffectPress(effect)
                    TouchStatus.UP -> onEffectUp(effect)
                    else -> {}
                }
            }
        requireView().findViewById<LinearLayout>(R.id.view_repeal).setOnClickListener {
            updateRepealButton()
        }
    }

    /**
     * Null when the fragment is detached or the host is not VideoEditorActivity, and callers then
     * do nothing.
     */
    private val trimView get() = (activity as? VideoEditorActivity)?.trimView

    /**
     * Removes the last effect from both the trim view and EffectController. It then hides the
     * control once no effects remain, so the control shows only while something is left to remove.
     */
    private fun updateRepealButton() {
        trimView?.apply {
            removeLastEffect()
            EffectController.undo()
            if (hasNoEffects()) {
                requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
            }
        }
    }

    private fun onEffectPress(effect: Effect) {
        val trimView = trimView ?: return
        // While playback is pending, the press is dropped and active is cleared, so the later UP
        // does nothing.
        if ((activity as VideoEditorActivity).isPendingPlay()) {
            active = false
            return
        }
        active = true
        (activity as VideoEditorActivity).togglePlayback(true)
        // Playback is started first, then the effect is recorded at the trim view's current time
        // and marked from there.
        EffectController.addEffect(effect, trimView.currentTimeMs)
        trimView.startEffect(effect.color)
    }

    private fun onEffectUp(effect: Effect) {
        val trimView = trimView ?: return
        if (!active) {
            return
        }
        active = false
        (activity as VideoEditorActivity).pause()
        trimView.stopEffect()
        // After the pause, the controller is moved to where the trim view stopped.
        EffectController.seekTo(trimView.currentTimeMs)
        requireView().findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
    }
}
