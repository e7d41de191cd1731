/*
 * Keeps one shared render root and player and adds a single filter effect to the root's main
 * layer. Filter and special-effect changes are queued onto the player with post. init must run
 * first: until it does, player and rootLayer are null and every posted call does nothing. Special
 * effects are stacked as separate timed effects on the main layer, and stopEffect and
 * deleteLastEffect act on whichever one is last. The object also stores a cut range and derives
 * its duration from the start and end.
 */
package com.fenvolin.lib.libxy.vd

import android.content.Context
import com.fenvolin.lib.libxy.vd.effect.EFFECT
import com.fenvolin.lib.libxy.vd.filter.FilterModel
import com.jalnelix.android.lib.media.mediakit.core.MediaPlayer
import com.jalnelix.android.lib.media.mediakit.core.render.FilterShaderEffect
import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer
import com.jalnelix.android.lib.media.mediakit.core.render.SpecialShaderEffect
import com.jalnelix.android.lib.media.mediakit.core.render.VideoEffect

object VideoEditor {

    private var rootLayer: RootLayer? = null
    /**
     * Built once and reused, so setFilter and clearFilter replace this effect's start effect
     * instead of adding new effects.
     */
    internal val filterEffect: VideoEffect<FilterShaderEffect> by lazy { VideoEffect() }
    private var player: MediaPlayer? = null

    fun init(rootLayer: RootLayer, player: MediaPlayer) {
        VideoEditor.rootLayer = rootLayer
        VideoEditor.player = player
        // The same filterEffect instance is attached to whichever root is passed in.
        rootLayer.addMainEffect(filterEffect)
    }

    fun clearFilter(context: Context) {
        // If the no-filter model gives no file, nothing happens and the current filter stays.
        FilterModel.NONE.asFile(context)?.path?.let {
            filterEffect.setStartEffect(
                FilterShaderEffect().apply {
                    // Intensity is zero here, while setFilter defaults to 0.5.
                    setIntensity(0f)
                    setLutPath(it)
                }
            )
        }
    }

    fun setFilter(path: String?, level: Float = 0.5f) {
        player?.post {
            // A null or empty path keeps the current filter; FilterSelectedListener passes null
            // when the model has no file.
            if (path.isNullOrEmpty()) {
                return@post
            }
            filterEffect.setStartEffect(
                FilterShaderEffect().apply {
                    setIntensity(level)
                    setLutPath(path)
                }
            )
        }
    }

    fun startEffect(effect: EFFECT, currentTime: Long) {
        player?.post {
            // Each call appends a new effect to the stack, starting at currentTime converted to
            // Int milliseconds.
            rootLayer?.addMainEffect(
                VideoEffect<SpecialShaderEffect>().apply {
                    setStartEffect(
                        SpecialShaderEffect().apply {
                            setIntensity(0.75f)
                            setFragmentShaderCode(effect.content)
                        }
                    )
                    setStartTimeMs(currentTime.toInt())
                }
            )
        }
    }

    fun stopEffect(currentTime: Long) {
        player?.post {
            // Sets the end time on the last main-layer effect, or does nothing when the layer has
            // no effects.
            rootLayer?.lastMainEffectOrNull()?.setEndTimeMs(currentTime.toInt())
        }
    }

    fun deleteLastEffect() {
        player?.post {
            rootLayer?.deleteLastMainEffect()
        }
    }

    fun release() {
        player?.release()
        rootLayer = null
        cutterDuration = 0
        cutterStartTime = 0
        cutterEndTime = 0
    }

    var cutterStartTime = 0L
        private set

    var cutterEndTime = 0L
        private set
    var cutterDuration = 0L

    fun setCutterTime(startTime: Long, endTime: Long) {
        cutterStartTime = startTime
        cutterEndTime = endTime
        // For example, a start of 2000 and an end of 7000 give 5000; reversed bounds give a
        // negative duration.
        cutterDuration = cutterEndTime - cutterStartTime
    }
}
