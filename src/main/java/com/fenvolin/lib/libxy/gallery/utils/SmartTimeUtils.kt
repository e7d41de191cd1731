/*
 * Formats durations as mm:ss, or hh:mm:ss from one hour up, with milliseconds first rounded up to
 * whole seconds.
 */
package com.fenvolin.lib.libxy.gallery.utils

object SmartTimeUtils {

    fun getTimeStr(mills: Long): String {
        val second = (mills / 1000).toInt()
        val mill_sec = (mills % 1000).toInt()
        // Example: 1001 ms becomes 2 s, formatted "00:02".
        return getTimeStr(second + if (mill_sec > 0) 1 else 0)
    }

    fun getTimeStr(secs: Int): String {
        val hour = secs / 3600
        val minute = secs % 3600 / 60
        val second = secs - hour * 3600 - minute * 60
        return if (hour > 0) String.format("%02d:%02d:%02d", hour, minute, second) else String.format("%02d:%02d", minute, second)
    }

}
