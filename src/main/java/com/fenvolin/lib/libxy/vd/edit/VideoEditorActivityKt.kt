package com.fenvolin.lib.libxy.vd.edit

/**
 * Constant width in pixels, visible only within this file.
 */
private const val VIDEO_OUT_WIDTH = 720
