/*
 * Treats a timeline's root as a stack of tracks: it appends at the end, and reads or removes the
 * last one. When root is null or holds no tracks, reading returns null, and removing or appending
 * does nothing.
 */
package com.fenvolin.lib.libxy.vd

import com.jalnelix.android.lib.media.mediakit.core.render.AnimationTrack
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline

/**
 * 获取上一个滤镜图层
 * */
fun getLastFilter(timeline: Timeline): AnimationTrack<*>? = peekLastFilter(timeline)

/**
 * 添加滤镜图层
 * */
fun applyFilterChain(timeline: Timeline, filterChain: AnimationTrack<*>) {
    setFilterChain(timeline, filterChain)
}

/**
 * 撤销滤镜图层
 * */
fun undo(timeline: Timeline) = removeLastFilter(timeline)


private fun setFilterChain(timeline: Timeline, filterChain: AnimationTrack<*>) {
    timeline.root?.let {
        it.addTrack(filterChain)
    }
}

private fun peekLastFilter(timeline: Timeline): AnimationTrack<*>? {
    val size = timeline.root?.trackCount ?: 0
    if (size == 0) return null
    // With three tracks, fcIndex is 2, the newest one.
    val fcIndex = size - 1
    return timeline.root?.getTrack(fcIndex)
}

private fun removeLastFilter(timeline: Timeline) {
    val size = timeline.root?.trackCount ?: 0
    if (size == 0) return
    val fcIndex = size - 1
    timeline.root?.removeTrack(fcIndex)
}
