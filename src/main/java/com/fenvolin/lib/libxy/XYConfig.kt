package com.fenvolin.lib.libxy

object XYConfig {
    @JvmField
    var level = 0

    @JvmField
    val materialStyle = "material"
    @JvmField
    var style = materialStyle
    @JvmField
    var delayShort = 2000L
    @JvmField
    var timeoutLong = 180000L;

    @JvmField
    var delayMedium = 2000L
    @JvmField
    var timeoutMedium = 10000L;

    @JvmField
    var delayLong = 2000L
    @JvmField
    var timeoutDefault = 10000L;


    @JvmField
    var count = 10
    @JvmField
    var ratio = 0f

    @JvmField
    var scale = 2.0f
    @JvmField
    var designWidth = 380
}
