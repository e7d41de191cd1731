package com.fenvolin.lib.libxy.vd.edit.timeline

/**
 * What the trim view reports: the selected range (ms), the time the playhead moves to, and the
 * start of a drag of the left handle.
 */
interface TrimListener {
    fun onTrimChanged(start: Long, end: Long)

    fun onPositionChanged(position: Long)

    fun onStartTrim()
}
