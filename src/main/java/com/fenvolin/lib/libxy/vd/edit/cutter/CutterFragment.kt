/*
 * Inflates the cutter panel layout and lets callers write a duration string into its text view.
 */
package com.fenvolin.lib.libxy.vd.edit.cutter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.fenvolin.lib.libxy.R

class CutterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.xy_fragment_cutter_vd, container, false)
    }

    /**
     * Uses requireView, so it throws if called before onCreateView has returned or after the view
     * is destroyed.
     */
    fun setDuration(duration: String) {
        requireView().findViewById<TextView>(R.id.cutter_duration).text = duration
    }

    companion object
}
