/*
 * Inflates the cutter panel layout and lets a caller write a duration string into its
 * cutter_duration text view.
 */
package com.fenvolin.lib.libxy.edit.cutter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenvolin.lib.libxy.R

class TCCutterFragment : Fragment() {

    companion object

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.xy_fragment_cutter, container, false)
    }

    fun setDurationText(duration: String) {
        // Call only while the view exists, since view!! throws otherwise.
        val duration_text = view!!.findViewById<TextView>(R.id.cutter_duration)
        duration_text.text = duration
    }

}
