/*
 * Keeps one shared timeline and player, and edits the timeline's root tracks through them. Image
 * filters replace the target of a single filter-chain track, and each shader effect is appended as
 * a track of its own. bind must run first: until then rootLayer and player are null, and every
 * edit does nothing. All edits except applyNoneFilter run inside player.runSynchronized, and undo
 * and seekTo act on whichever track is last in the root.
 */
package com.fenvolin.lib.libxy.vd

import android.content.Context
import com.fenvolin.lib.libxy.vd.effect.Effect
import com.fenvolin.lib.libxy.vd.filter.FilterModel
import com.jalnelix.android.lib.media.mediakit.core.DualProcessor
import com.jalnelix.android.lib.media.mediakit.core.render.AnimationTrack
import com.jalnelix.android.lib.media.mediakit.core.render.KeyframeStyle
import com.jalnelix.android.lib.media.mediakit.core.render.LayerParams
import com.jalnelix.android.lib.media.mediakit.core.render.Style
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline

object EffectController {

    /**
     * 当前段时间范围
     */
    private var startTime: Long = 0L
    private var duration: Long = 0L
    /**
     * Written only by setTimeRange and reset to 0 by release; outside code can read it but not
     * write it.
     */
    var endTime: Long = 0L
        private set

    /**
     * 时间线图层
     * */
    private var rootLayer: Timeline? = null

    /**
     * 滤镜链图层
     * */
    private val filterChain by lazy { AnimationTrack<LayerParams>() }

    /**
     * 播放器
     * */
    private var player: DualProcessor? = null


    /**
     * 绑定图层与播放器
     * */
    fun bind(rootLayer: Timeline, player: DualProcessor) {
        this.rootLayer = rootLayer
        this.player = player
        // The filter chain is attached at bind time, so effects added later sit after it. Undo
        // removes the last of those, never the chain itself.
        applyFilterChain(rootLayer, filterChain)
    }


    /**
     * 应用滤镜
     * */
    fun applyNoneFilter(context: Context) {
        // If FilterModel.NONE yields no file, this returns without touching the chain.
        val path = FilterModel.NONE.getFilterFile(context)?.path ?: return
        val noneParams = LayerParams().apply {
            level = 0.0f
            name = path
        }
        filterChain.setTarget(noneParams)
    }

    /**
     * 添加图片滤镜
     * */
    fun addImage(path: String?, level: Float) {
        player?.runSynchronized {
            if (path.isNullOrEmpty()) return@runSynchronized
            // 第一个滤镜，每次添加都修改这个滤镜参数
            val filterParams = LayerParams().apply {
                this.level = level
                name = path
            }
            filterChain.setTarget(filterParams)
        }
    }

    /**
     * 添加特效
     * */
    fun addEffect(effect: Effect, time: Long) {
        player?.runSynchronized {
            // Each call builds a new track, so repeated effects stack up as separate root tracks
            // in call order.
            val filter = AnimationTrack<Style>()
            val shaderFilter: Style = KeyframeStyle().apply {
                scale = 0.75f
                shader = effect.shader
            }
            filter.setTarget(shaderFilter)
            // The Long time is narrowed to Int here, as is the seekTo time.
            filter.setFrameOffset(time.toInt())
            rootLayer?.let { applyFilterChain(it, filter) }
        }
    }

    /**
     * 设置指针时间
     * */
    fun seekTo(time: Long) {
        player?.runSynchronized {
            // Sets the end of the most recently appended track; when no effect has been added,
            // that track is the filter chain itself.
            rootLayer?.let { layer ->
                getLastFilter(layer)?.endTime = time.toInt()
            }
        }
    }

    /**
     * 撤销上一个滤镜
     * */
    fun undo() {
        player?.runSynchronized {
            // Compared by identity, so the filter chain placed by bind stays even after every
            // effect is undone.
            rootLayer?.let { if (getLastFilter(it) !== filterChain) undo(it) }
        }
    }

    /**
     * 释放播放器
     * */
    fun release() {
        player?.release()
        rootLayer = null
        startTime = 0
        endTime = 0
        duration = 0
    }

    fun setTimeRange(startTime: Long, endTime: Long) {
        this.startTime = startTime
        this.endTime = endTime
        // For example, 2000 to 5000 gives a duration of 3000.
        this.duration = endTime - startTime
    }


}
