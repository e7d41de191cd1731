/*
 * Holds the module name constant used within the video package.
 */
package com.fenvolin.jalbelor.video

internal const val MODULE_NAME = "Video"
