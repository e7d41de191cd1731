/*
 * Tags each gallery item with an integer type, TYPE_VIDEO or TYPE_FOLDER.
 */
package com.fenvolin.lib.libxy.gallery

interface IVideoFolder {

    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_FOLDER = 2
    }

    val type: Int
}
