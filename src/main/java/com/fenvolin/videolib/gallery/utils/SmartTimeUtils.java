/*
 * Formats a duration as mm:ss, or as hh:mm:ss from one hour upward.
 */
package com.fenvolin.videolib.gallery.utils;

public class SmartTimeUtils {

    /**
     * @param duration millis unit
     */
    public static String getTimeStr(long duration) {
        long seconds = duration / 1000;
        // Leftover milliseconds round up to a whole second: 61500 ms gives 62 s and "01:02", while
        // 3725 s gives "01:02:05".
        int totalSeconds = duration % 1000 > 0 ? 1 : 0;
        totalSeconds += seconds;
        return getTimeStr(totalSeconds);
    }

    public static String getTimeStr(int seconds) {
        int hour = seconds / 3600;
        int minutes = (seconds - hour * 3600) / 60;
        int s = seconds - hour * 3600 - minutes * 60;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minutes, s);
        } else {
            return String.format("%02d:%02d", minutes, s);
        }
    }

}
