/*
 * Treats the main layer's effect list as a stack: add appends, last reads index size minus one,
 * and delete removes that index. Each helper returns quietly when the root has no main layer.
 */
package com.fenvolin.lib.libxy.vd

import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer
import com.jalnelix.android.lib.media.mediakit.core.render.VideoEffect

/**
 * 视频主layer上最后一个视频特效
 */
internal fun RootLayer.lastMainEffectOrNull(): VideoEffect<*>? {
    val mainLayer = mainLayer ?: return null
    val effectSize = mainLayer.videoEffectSize
    // With no effects, size minus one would be -1, so it returns early.
    if (effectSize == 0) {
        return null
    }
    return mainLayer.getVideoEffectIndex(effectSize - 1)
}

/**
 * 视频主layer删除最后一个特效
 */
internal fun RootLayer.deleteLastMainEffect() {
    val mainLayer = mainLayer ?: return
    val effectSize = mainLayer.videoEffectSize
    if (effectSize == 0) {
        return
    }
    mainLayer.removeVideoEffect(effectSize - 1)
}

/**
 * 对视频主layer添加特效
 */
internal fun RootLayer.addMainEffect(videoEffect: VideoEffect<*>) {
    val mainLayer = mainLayer ?: return
    mainLayer.addVideoEffect(videoEffect)
}
