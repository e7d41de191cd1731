/*
 * Formats a duration as zero-padded mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package com.fenvolin.lib.libxy.gallery.utils

object DurationFormatter {
    fun formatDuration(ms: Long): String {
        // Leftover milliseconds round up, so 1001 ms becomes 2 seconds and 1000 ms stays 1.
        val seconds = (ms / 1000).toInt() + if ((ms % 1000).toInt() > 0) 1 else 0
        return formatSeconds(seconds)
    }

    fun formatSeconds(seconds: Int): String {
        val hours: Int = seconds / 3600
        val minutes: Int = seconds % 3600 / 60
        val second: Int = seconds - hours * 3600 - minutes * 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, second)
        } else {
            String.format("%02d:%02d", minutes, second)
        }
    }

}
