/*
 * Process-wide mutable settings read elsewhere: minimum and maximum durations in milliseconds for
 * selecting, recording and editing, and parameters for GIF output.
 */
package com.fenvolin.lib.libxy

object XYConfig {
    @JvmField
    var genGif = 0

    @JvmField
    val defaultScope = "material"
    @JvmField
    var scope = defaultScope
    @JvmField
    var selectMinDurationMs = 2000L
    @JvmField
    var selectMaxDurationMs = 180000L;

    @JvmField
    var recordMinDurationMs = 2000L
    @JvmField
    var recordMaxDurationMs = 10000L;

    @JvmField
    var editMinDurationMs = 2000L
    @JvmField
    var editMaxDurationMs = 10000L;


    @JvmField
    var gifFps = 10
    @JvmField
    var gifStart = 0f

    @JvmField
    var gifDuration = 2.0f
    @JvmField
    var gifWidth = 380
}
