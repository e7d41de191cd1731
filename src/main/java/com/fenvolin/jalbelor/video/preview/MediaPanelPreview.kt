/*
 * Plays a video in a full-screen preview panel built on MediaPanel, with gesture control on and
 * the top bar fading with the panel's display animation. The back and full-screen buttons both
 * stop playback, then call the listener set through setOnBackListener. At the end, the video
 * rewinds to zero and starts again, and showComplete does nothing.
 */
package com.fenvolin.jalbelor.video.preview

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.fenvolin.jalbelor.video.R
import com.fenvolin.jalbelor.video.player.MediaPanel

class MediaPanelPreview(context: Context) : MediaPanel(context, R.layout.video_player_media_panel_full_screen) {

    init {
        enableGestureControl(true)
    }

    override fun findViews() {
        super.findViews()
    }

    override fun onDisplayAnimatorUpdate(value: Float) {
        super.onDisplayAnimatorUpdate(value)
        // The animator value is used directly as alpha, so the top bar fades in step with whatever
        // the base class animates.
        getViewById<RelativeLayout>(R.id.topbar).alpha = value
    }

    override fun setupViews() {
        super.setupViews()

        getViewById<ImageView>(R.id.view_back).setOnClickListener {
            handleBack()
        }
        getViewById<ImageView>(R.id.view_full_screen).setOnClickListener {
            handleBack()
        }
        setPlayerStateListener(object: PlayerStateListener{
            override fun onStart() {
            }

            override fun onPause() {
            }

            override fun onComplete() {
                try{
                    // Rewinding to 0 before start makes the video loop; any exception is only
                    // printed.
                    playerView.seekTo(0)
                    playerView.start()
                }catch (e: Exception){
                    e.printStackTrace()
                }

            }

            override fun onPlaying() {
            }
        })
    }

    private fun handleBack() {
        // Playback stops before the listener runs, so the listener always sees it halted.
        playerView.stop()
        backListener?.invoke()
    }

    private var backListener: (() -> Unit)? = null

    fun setOnBackListener(listener : (() -> Unit)?) {
        backListener = listener
    }

    override fun showComplete() {

    }

    // made on first use: MediaPanel's constructor looks views up before this class's fields are set
    private var viewCache: HashMap<Int, View?>? = null

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> getViewById(resId: Int): T {
        val viewCache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var v = viewCache[resId]
        // A missing key or a stored null both lead to a fresh findViewById.
        if (v == null) {
            v = findViewById<View>(resId)
            viewCache[resId] = v
        }
        return v as T
    }

    override fun disableHidePanelOnStart() = false
}
