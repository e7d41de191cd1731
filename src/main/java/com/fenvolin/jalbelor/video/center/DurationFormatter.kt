/*
 * Formats a count of seconds as m:ss, or as h:mm:ss from one hour up.
 */
package com.fenvolin.jalbelor.video.center

object DurationFormatter {

    fun formatDuration(durationInSeconds: Long): String = buildDurationString(durationInSeconds)

    private fun buildDurationString(durationInSeconds: Long): String {
        val duration = StringBuilder()
        val sec = durationInSeconds % 60
        val min = durationInSeconds / 60 % 60
        // Hours are not wrapped: 3725 gives hour 1, min 2, sec 5, so "1:02:05", while 125 gives
        // "2:05".
        val hour = durationInSeconds / 3600
        if (hour > 0L) duration.append(hour).append(":").append(String.format("%02d", min))
            .append(":")
        else duration.append(min).append(":")
        return duration.append(String.format("%02d", sec)).toString()
    }
}
