/*
 * Groups items of type T under an id and name as a MediaItem, with a child count that tracks its
 * mutable child list.
 */
package com.fenvolin.lib.libxy.gallery

data class Folder<T>(
    val id: String = "",
    val name: String = "",
    val childList: MutableList<T> = mutableListOf()
): MediaItem {
    override val mediaType: Int = 2
    val childCount: Int
        get() = childList.size

    fun addChild(child: T): Boolean{
        return childList.add(child)
    }

}
