/*
 * Hosts a single-video editing screen: it builds a one-clip timeline from the path in the
 * launching intent, previews it on a TextureView through a processor, and lets the user trim a
 * range, pick filters or effects from swappable bottom panels, and export. Playback is a small
 * state machine in playState, driven by play, pause, resume, seekTo and togglePlayback. Frame
 * callbacks move the trim view's playhead and loop back to trimStart when the selected end is
 * reached. EffectController is bound to the same timeline and player and receives the trim range
 * and filter choices. Export runs a MediaExporter behind a progress view, then writes a JPEG cover
 * beside the output and opens the preview screen, while phone calls, lifecycle callbacks and an
 * upload broadcast pause, cancel or close the screen.
 */
package com.fenvolin.lib.libxy.vd.edit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.VIDEO_RECORD_TYPE_EDIT
import com.fenvolin.lib.libxy.LibLogger
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.common.PlayState
import com.fenvolin.lib.libxy.common.VideoFiles
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.preview.XYVideoPreviewActivity
import com.fenvolin.lib.libxy.vd.EffectController
import com.fenvolin.lib.libxy.vd.edit.cutter.CutterFragment
import com.fenvolin.lib.libxy.vd.edit.common.TCToolsView
import com.fenvolin.lib.libxy.vd.edit.effect.EffectFragment
import com.fenvolin.lib.libxy.vd.edit.timeline.TrimListener
import com.fenvolin.lib.libxy.vd.edit.timeline.VideoTrimView
import com.fenvolin.lib.libxy.vd.filter.FilterFragment
import com.jalnelix.android.lib.media.mediakit.MediaKit
import com.jalnelix.android.lib.media.mediakit.core.BaseMediaProcessor
import com.jalnelix.android.lib.media.mediakit.core.DualProcessor
import com.jalnelix.android.lib.media.mediakit.core.MediaExporter
import com.jalnelix.android.lib.media.mediakit.core.ThumbnailExtractor
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline
import com.jalnelix.android.lib.media.mediakit.core.render.TimelineClip
import com.qualator.framework.bundle.PluginPresenter
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Fixed output width in pixels for the preview timeline and the export; createTimeline derives the
 * height from it.
 */
private const val VIDEO_OUT_WIDTH = 720

/**
 * Serves as its own click listener for the back, done and play buttons, and as the tools-bar
 * listener that swaps the bottom panel among the cutter, filter and effect fragments.
 */
class VideoEditorActivity : FragmentActivity(), View.OnClickListener, TCToolsView.ToolsListener {
    /**
     * Recreated on each setupTrimView call and only assigned here, so it must not be read before
     * loadIntent has run.
     */
    lateinit var trimView: VideoTrimView
        private set
    /**
     * Keeps startExport from starting a second export; set in startExport and cleared by the
     * export finish handler.
     */
    private var exporting = false
    /**
     * Last exporter created, kept so resetExport can stop it.
     */
    private var exporter: MediaExporter? = null
    /**
     * Panel currently shown in layout_container; switchFragment hides it before showing another
     * and does nothing when asked for the same one.
     */
    private var currentFragment: Fragment? = null

    // 播放阶段（PlayState）
    private var playState = PlayState.STATE_NONE
    /**
     * Set only after loadIntent has checked that the extra is non-empty; the lazy timeline reads
     * it, so the timeline must not be touched earlier.
     */
    private lateinit var videoPath: String
    private var resolution: Int = -1
    /**
     * Source length in ms, written by createTimeline; it also sets the total length of the trim
     * view.
     */
    private var videoDuration = 0L

    // 录制的的视频码率
    private var bitRate: Int = 0

    // 单位毫秒
    private var trimPosition = 0L
    /**
     * Selected range in ms: trimEnd starts at the full length from createTimeline, and
     * onTrimChanged updates both; playback loops back to trimStart and the preview receives
     * trimEnd - trimStart.
     */
    private var trimStart = 0L
    private var trimEnd = 0L

    // 视频来源
    private var videoFromType = -1

    // 播放到结尾后置位，继续播放时先回到起点
    private var pendingPlay = false

    /**
     * Initialized at construction, which is before attachBaseContext and setTheme consult it.
     */
    val pluginPresenter = PluginPresenter(this)

    /**
     * The plugin presenter runs before the superclass setup; the phone listener and upload
     * receiver are registered only when the intent carries a usable path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        pluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        //设置沉浸式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = window.decorView
            // The layout extends under the status bar while the bars stay visible; the bar colour
            // is then set to black.
            val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }

        setContentView(R.layout.xy_activity_video_editor_vd)
        // Returning here skips listener registration for a screen that is closing.
        if (!loadIntent(intent)) {
            finish()
            return
        }
        registerPhoneListener()
        // 监听上传状态
        val filter = IntentFilter("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter)
    }

    /**
     * Runs the same validation and setup as onCreate for an intent delivered to the running
     * activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!loadIntent(intent)) {
            finish()
        }
    }

    /**
     * Returns false after a toast when the path extra is missing or empty. Otherwise it stores the
     * path and options, builds the views, player listener and trim view, and starts the player.
     * The defaults are resolution -1, bit rate 2400 and source type 2.
     */
    private fun loadIntent(intent: Intent): Boolean {
        val videoPath = intent.getStringExtra("key_video_editor_path")
        if (videoPath.isNullOrEmpty()) {
            Toast.makeText(this, "视频路径不能为空", Toast.LENGTH_SHORT).show()
            finish()
            return false
        }

        this.videoPath = videoPath
        resolution = intent.getIntExtra("resolution", -1)
        bitRate = intent.getIntExtra("record_config_bite_rate", 2400)

        //视频来源
        videoFromType = intent.getIntExtra("video_from_type", 2)

        // First use of timeline and player: the timeline argument is evaluated first, so
        // createTimeline runs here and sets videoDuration and trimEnd, which setupTrimView reads
        // afterward.
        EffectController.bind(timeline, player)

        setupViews()
        setupPlayer()
        setupTrimView()
        // playState is still STATE_NONE after this, so the first onResume goes through play() and
        // sets STATE_PLAY.
        player.start()
        return true
    }

    /**
     * Created on first use, so registration and the LISTEN_NONE call in onDestroy pass the same
     * instance.
     */
    private val phoneListener by lazy {
        setupPhoneStateListener()
    }

    private fun registerPhoneListener() {
        // The as? cast and ?. skip registration when the service is not a TelephonyManager.
        val manager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        manager?.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Wires the toolbar and buttons to this activity, hands the texture view's surface to the
     * player, and shows the cutter panel first.
     */
    private fun setupViews() {
        val toolView = findViewById<TCToolsView>(R.id.bottom_tabs)
        toolView.setOnItemClickListener(this)
        findViewById<TextView>(R.id.view_back).setOnClickListener(this)
        findViewById<TextView>(R.id.view_done).setOnClickListener(this)
        findViewById<ImageView>(R.id.view_play).setOnClickListener(this)
        // Selects the cut tab to match the cutter panel shown at the end of this method.
        findViewById<TCToolsView>(R.id.bottom_tabs).selectCut()
        findViewById<TextureView>(R.id.texture_view).surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    // Each available surface is given to the player for rendering;
                    // onSurfaceTextureDestroyed removes it.
                    player.addSurface(surface)
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    player.removeSurface(surface)
                    // Returning true lets TextureView release the SurfaceTexture itself once the
                    // player has dropped it.
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }

            }

        showCutterFragment()
    }

    /**
     * Built from videoPath on first access, so it depends on loadIntent having set the path.
     */
    private val timeline: Timeline by lazy {
        createTimeline(videoPath)
    }

    /**
     * Preview processor over the same timeline that the exporter and the thumbnail extractor read.
     */
    private val player: DualProcessor by lazy {
        DualProcessor(timeline)
    }

    /**
     * onDestroy releases this extractor only when videoPath was set, because otherwise no timeline
     * exists for it.
     */
    private val thumbnailExtractor: ThumbnailExtractor by lazy {
        ThumbnailExtractor(timeline)
    }

    /**
     * One progress view reused for every export; its cancelAction also marks whether progress
     * updates should still be shown.
     */
    private val loadingProgress: XYProgressView by lazy { XYProgressView(this) }

    private val cutterFragment: CutterFragment by lazy {
        CutterFragment()
    }

    private val filterPanel: FilterFragment by lazy {
        // Each selected filter passes its file path (null when getFilterFile gives none) and its
        // level to EffectController.
        FilterFragment { filter ->
            val filterFile = filter.getFilterFile(this@VideoEditorActivity)
            EffectController.addImage(filterFile?.path, filter.level)
        }
    }
    private val effectFragment: EffectFragment by lazy {
        EffectFragment()
    }

    private val uploadReceiver: UploadVideoBroadcastReceiver by lazy {
        UploadVideoBroadcastReceiver()
    }

    /**
     * The listener reports errors by toast. On each frame it either moves the playhead or, once
     * the time reaches EffectController.endTime or the processor reports finished, runs the
     * end-of-range handling.
     */
    private fun setupPlayer() {
        player.setRunning(false)
        player.addListener(object : BaseMediaProcessor.Listener {
            override fun onStart() {
            }

            override fun onStop() {
            }

            override fun onCancel() {
            }

            override fun onFinish() {
            }

            override fun onError(e: Exception) {
                Toast.makeText(MediaKit.getAppContext(), "播放失败$e", Toast.LENGTH_SHORT).show()
            }

            override fun onFrame(currentTime: Int, finished: Boolean) {
                // A frame at or past EffectController.endTime is treated the same as the processor
                // finishing.
                if (currentTime >= EffectController.endTime || finished) {
                    // 播放结束
                    onPlaybackFinished()
                } else {
                    // The playhead moves only in playing states; see seekPlayhead.
                    seekPlayhead(currentTime)
                }
            }
        })
    }

    /**
     * Builds a one-clip timeline with audio enabled, VIDEO_OUT_WIDTH wide, whose duration equals
     * the source's. It also overwrites videoDuration and trimEnd with that source's length, which
     * callers must account for.
     */
    private fun createTimeline(videoPath: String): Timeline {
        val videoSource = VideoSource(videoPath)
        val width = VIDEO_OUT_WIDTH
        // Output width is fixed at VIDEO_OUT_WIDTH and height keeps the source aspect ratio. For a
        // 1080x1920 source, 720 / 1080 * 1920 = 1280. The result is truncated by toInt.
        val height = (width * 1f / videoSource.getWidth() * videoSource.getHeight()).toInt()
        val internal = Timeline(width, height)
        val clip = TimelineClip(videoSource)
        clip.setAudioEnabled(true)
        // The duration is reset to 0 and then grown by the clip length, so the timeline ends where
        // its single clip ends.
        internal.setDuration(0)
        internal.getRoot().addItem(clip)
        internal.setDuration(internal.getDuration() + videoSource.getDuration())
        videoDuration = videoSource.getDuration().toLong()
        trimEnd = videoDuration
        return internal
    }

    /**
     * The finish handler re-enables the done button and clears exporting. If the state is still
     * STATE_GENERATE, it moves to STATE_PAUSE so that the play button resumes afterward.
     */
    private fun createMediaExporter(): MediaExporter {
        val finishHandler: () -> Unit = {
            val textView = findViewById<TextView>(R.id.view_done)
            textView.setEnabled(true)
            textView.isClickable = true
            exporting = false
            if (playState == PlayState.STATE_GENERATE) {
                playState = PlayState.STATE_PAUSE
            }
        }
        // Each export gets a fresh output path.
        val outputPath = VideoFiles.newOutputPath(this)
        return MediaExporter(timeline).apply {
            setOutputPath(outputPath)
            setListener(ExportListener(outputPath, finishHandler))
        }
    }

    /**
     * Replaces any earlier trim view with one spanning videoDuration, bounded by the configured
     * minimum and maximum edit lengths, then connects its callbacks and loads thumbnails.
     */
    private fun setupTrimView() {
        val trimLayout = findViewById<FrameLayout>(R.id.layout_trim)
        trimLayout.removeAllViews()
        trimView = VideoTrimView(this, videoDuration, XYConfig.editMinDurationMs, XYConfig.editMaxDurationMs)
        trimView.updatePosition()
        trimLayout.addView(trimView)
        trimView.optListener = object : TrimListener {
            override fun onTrimChanged(start: Long, end: Long) {
                val duration = end - start
                // Seconds with one truncated decimal: 12345 ms gives 12 and (123 % 10) = 3, so
                // "12.3".
                val durationText = "${duration / 1000}.${(duration / 100) % 10}"
                cutterFragment.setDuration(String.format("已选取 ${durationText} s"))
                // EffectController and the trim fields get the same range, so looping and the
                // preview duration follow the selection.
                EffectController.setTimeRange(start, end)
                trimStart = start
                trimEnd = end
            }

            override fun onStartTrim() {
                // Dragging a handle pauses playback first.
                pause()
            }

            override fun onPositionChanged(position: Long) {
                // Moving the playhead seeks, which also pauses and sets STATE_PREVIEW_AT_TIME.
                seekTo(position)
            }
        }

        setupThumbnails()
    }

    /**
     * Requests thumbCount frames spaced evenly from time 0, never reaching the end, each sized to
     * the trim view's thumb cell. Results are appended in arrival order; the index is not used.
     */
    private fun setupThumbnails() {
        trimView.clearThumbnails()
        val thumbCount = trimView.thumbnailsCount
        thumbnailExtractor.setListener(object : ThumbnailExtractor.ThumbnailListener {
            override fun onThumbnail(index: Int, bitmap: Bitmap) {
                trimView.addThumbnail(bitmap)
            }

            override fun onError(e: Exception) {
            }
        })
        // Example: a 10000 ms timeline with 9 thumbnails gives a step of 10000 / 10 = 1000, so
        // frames at 0, 1000, … 8000 ms.
        for (i in 0 until thumbCount) {
          thumbnailExtractor.extract(
              (timeline.getDuration() / (thumbCount + 1)) * i,
              trimView.thumbWidth,
              trimView.thumbHeight
          )
        }
    }

    /**
     * Drives the progress view and the done button through one export, and calls the finish
     * handler on each terminal outcome: success, stop, error and cancel.
     */
    private inner class ExportListener(
        private val outputPath: String,
        private val finished: () -> Unit
    ) : MediaExporter.ExportListener {
        override fun onStart() {
            findViewById<TextView>(R.id.view_done).apply {
                this.isEnabled = false
                this.isClickable = false
            }
            // Cancelling from the progress view runs resetExport, which stops the exporter.
            loadingProgress.cancelAction = {
                resetExport()
            }
            loadingProgress.progress("视频生成中", "0%")
        }

        override fun onProgress(progress: Float) {
            // After cancel or success has cleared cancelAction, late progress updates are ignored.
            if (loadingProgress.cancelAction != null) {
                // progress is a fraction: 0.425 shows "42%" because toInt truncates.
                loadingProgress.progress("视频生成中", "${(progress * 100).toInt()}%")
            }
        }

        override fun onSuccess() {
            loadingProgress.cancelAction = null
            loadingProgress.dismiss()
            // Cover creation always ends by opening the preview, so success leads there whether or
            // not a cover is written.
            saveCoverThumbnail(outputPath)
            finished()
        }

        override fun onStop() {
            loadingProgress.dismiss()
            finished()
        }

        override fun onError(e: Exception?) {
            e?.printStackTrace()
            // The progress view is dismissed only when the dialog's button is pressed.
            AlertDialog.Builder(this@VideoEditorActivity)
                .setTitle("生成视频错误")
                .setMessage("${e?.message}")
                .setPositiveButton("确定") { dialog, _ ->
                    loadingProgress.dismiss()
                    dialog.dismiss()
                }
                .create()
                .show()
            // Logs the full stack trace as the error message.
            LibLogger.logger.eu(
                "LibXuanyuan",
                "VideoEditError",
                "errMsg", e?.stackTraceToString()
            )
            finished()
        }

        override fun onCancel() {
            loadingProgress.dismiss()
            finished()
        }
    }

    /**
     * Pauses if playing, clears the loop-back flag, seeks the player and the playhead, and leaves
     * STATE_PREVIEW_AT_TIME, from which resume restarts playback.
     */
    fun seekTo(position: Long) {
        pause()
        pendingPlay = false
        player.seekTo(position.toInt())

        trimView.updatePosition(position)
        trimPosition = position
        playState = PlayState.STATE_PREVIEW_AT_TIME
    }

    /**
     * Acts only from STATE_NONE, the state before first playback and after a cancelled export.
     */
    fun play() {
        if (playState == PlayState.STATE_NONE) {
            player.start()
            playState = PlayState.STATE_PLAY
            val imageView = findViewById<ImageView>(R.id.view_play)
            imageView.setImageResource(R.drawable.xy_ic_pause)
        }
    }

    /**
     * Acts only from STATE_PAUSE or STATE_PREVIEW_AT_TIME; any other state is left unchanged.
     */
    fun resume() {
        if (playState == PlayState.STATE_PAUSE || playState == PlayState.STATE_PREVIEW_AT_TIME) {
            if (pendingPlay) {
                //如果之前是播放完成，再点播放的话，需要先重置起点位置
                seekTo(trimStart)
            }
            player.resume()
            playState = PlayState.STATE_RESUME
            val imageView = findViewById<ImageView>(R.id.view_play)
            imageView.setImageResource(R.drawable.xy_ic_pause)
        }
    }

    /**
     * Acts only while playing (STATE_PLAY or STATE_RESUME), so repeated calls or calls during
     * export change nothing.
     */
    fun pause() {
        if (playState == PlayState.STATE_RESUME || playState == PlayState.STATE_PLAY) {
            player.pause()
            playState = PlayState.STATE_PAUSE
            val imageView = findViewById<ImageView>(R.id.view_play)
            imageView.setImageResource(R.drawable.xy_ic_play)
        }
    }

    override fun onStop() {
        super.onStop()
        pause()
    }

    override fun onResume() {
        super.onResume()
        // From STATE_NONE this starts playback. After onPause the state is STATE_PAUSE, so
        // returning resumes it. A keepPlaying of false means a playing state would pause.
        togglePlayback(false)
    }

    override fun onPause() {
        super.onPause()
        pause()
        pluginPresenter.onPause()
    }

    /**
     * Unregisters the upload receiver and phone listener and drops the progress view with its
     * cancel callback. It then clears EffectController's filter and releases it before the
     * superclass teardown.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver)
        val manager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        manager?.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
        loadingProgress.dismiss()
        loadingProgress.cancelAction = null
        // 视频路径为空时未创建时间线，无需释放
        if (::videoPath.isInitialized) {
            thumbnailExtractor.release()
        }
        EffectController.applyNoneFilter(this)
        EffectController.release()
        super.onDestroy()
        pluginPresenter.onDestroy()
    }

    fun seekPlayhead(position: Int) {
        if (playState == PlayState.STATE_RESUME || playState == PlayState.STATE_PLAY) {
            // Only moves the playhead while playing (STATE_PLAY or STATE_RESUME). Any frame played
            // clears the restart-from-start flag.
            trimView.updatePosition(position.toLong())
            pendingPlay = false
        }
    }

    /**
     * Tells callers whether the last pass reached the end, in which case the next resume restarts
     * from trimStart.
     */
    fun isPendingPlay() : Boolean {
        return pendingPlay
    }

    /**
     * pendingPlay is set before pausing so that the next resume restarts at trimStart.
     */
    fun onPlaybackFinished() {
        pendingPlay = true
        pause()
        // When the effect panel is added, visible and active, playback stays paused at the end
        // instead of looping.
        if (!effectFragment.isAdded || effectFragment.isHidden || !effectFragment.isActive) {
            // 特效面板未在使用时，回到起点继续播放
            player.seekTo(trimStart.toInt())
            // pause has moved the state to STATE_PAUSE, so resume runs. Because pendingPlay is set,
            // it calls seekTo(trimStart), which clears pendingPlay and sets STATE_PREVIEW_AT_TIME
            // before playback restarts.
            resume()
        }
    }

    /**
     * Writes the first frame of the exported file as a JPEG beside it, then opens the preview. A
     * missing file, a write failure, an extractor error or an exception during setup all end in
     * openVideoPreview, with a null cover when none was written.
     */
    private fun saveCoverThumbnail(result: String) {
        val file = File(result)
        if (!file.exists()) {
            openVideoPreview(result, null)
            return
        }
        // createTimeline also overwrites videoDuration and trimEnd with the exported file's
        // length; trimEnd is kept for openVideoPreview's duration.
        val selectedEnd = trimEnd
        val timeline = createTimeline(result)
        trimEnd = selectedEnd
        try {
            val extractor = ThumbnailExtractor(timeline)
            var coverPath: String? = null
            extractor.setListener(object : ThumbnailExtractor.ThumbnailListener {
                override fun onThumbnail(index: Int, bitmap: Bitmap) {
                    try {
                        var name = file.name
                        val lastIndexOf = name.lastIndexOf(".")
                        if (lastIndexOf != -1) {
                            name = name.substring(0, lastIndexOf)
                        }
                        // Example: /x/out.mp4 gives /x/out.jpg; a name with no dot just gets .jpg
                        // appended.
                        val outFile = File(file.parent, "$name.jpg")
                        if (outFile.exists()) {
                            outFile.delete()
                        }
                        val stream = FileOutputStream(outFile)
                        stream.use { outputStream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                            outputStream.flush()
                        }
                        // The path is kept only if the file exists after writing.
                        coverPath =
                            if (outFile.exists()) {
                                outFile.absolutePath
                            } else null
                    } catch (e: Exception) {
                        coverPath = null
                    } finally {
                        // finally opens the preview exactly once whether writing succeeded or
                        // threw, then frees the extractor.
                        openVideoPreview(result, coverPath)
                        extractor.release()
                    }
                }

                override fun onError(e: Exception) {
                    openVideoPreview(result, coverPath)
                    extractor.release()
                }
            })
            // One frame at time 0, at the timeline's full size.
            extractor.extract(0, timeline.getWidth(), timeline.getHeight())
        } catch (e: Exception) {
            openVideoPreview(result, null)
        }
    }

    /**
     * The duration extra is the selected length trimEnd - trimStart in ms, which is why
     * saveCoverThumbnail restores trimEnd.
     */
    private fun openVideoPreview(videoPath: String, coverPath: String?) {

        val intent = Intent(this, XYVideoPreviewActivity::class.java).apply {
            putExtra("video_from_type", VIDEO_RECORD_TYPE_EDIT)
            putExtra("video_path", videoPath)
            if (coverPath != null) {
                putExtra("cover_path", coverPath)
            }
            putExtra("duration", trimEnd - trimStart)
            putExtra("from_edit_page", true)
        }
        startActivity(intent)
    }

    private fun showCutterFragment() {
        switchFragment(cutterFragment, "cutter_fragment")
    }

    override fun onCut() {
        showCutterFragment()
    }

    override fun onFilter() {
        switchFragment(filterPanel, "filter_fragment")
    }

    override fun onMotionFilter() {
        switchFragment(effectFragment, "motion_fragment")
    }

    /**
     * Hides the current panel instead of removing it, so panels keep their state; a panel is added
     * with its tag the first time and shown on later calls.
     */
    private fun switchFragment(fragment: Fragment, tag: String) {
        if (fragment === currentFragment) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        if (!fragment.isAdded) {
            transaction.add(R.id.layout_container, fragment, tag)
        } else {
            transaction.show(fragment)
        }
        currentFragment = fragment
        transaction.commit()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.view_back -> onBackPressed()
            R.id.view_done -> startExport()
            // Passing false makes the button a true toggle: pause while playing, otherwise start
            // or resume.
            R.id.view_play -> togglePlayback(false)
            else -> { }
        }
    }

    /**
     * Sends a local cancel broadcast before leaving.
     */
    override fun onBackPressed() {
        val intent = Intent("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        super.onBackPressed()
    }

    /**
     * STATE_NONE starts playback, playing states pause unless keepPlaying is set, and paused or
     * seeked states resume. STATE_GENERATE matches no branch, so a tap never interrupts an export.
     */
    fun togglePlayback(keepPlaying: Boolean) {
        if (playState == PlayState.STATE_NONE) {
            play()
        } else if (playState == PlayState.STATE_RESUME || playState == PlayState.STATE_PLAY) {
            if (!keepPlaying) {
                //keepPlaying 为 true 时不暂停
                pause()
            }
        } else if (playState == PlayState.STATE_PAUSE || playState == PlayState.STATE_PREVIEW_AT_TIME) {
            //已经是暂停或者跳播，就都重新播放
            resume()
        }
    }

    /**
     * 执行导出
     */
    private fun startExport() {
        // A second tap while exporting is ignored.
        if (exporting) {
            return
        }
        // 暂停播放
        pause()
        // 导出到文件
        exporter = createMediaExporter()
        exporting = true
        // While in STATE_GENERATE, play, pause, resume and togglePlayback do nothing until the
        // finish handler or resetExport changes the state.
        playState = PlayState.STATE_GENERATE
        exporter?.start()
    }

    /**
     * Runs from the progress view's cancel action and from the phone listener during a call.
     */
    private fun resetExport() {
        loadingProgress.cancelAction = null
        // cancelAction is cleared in every case. The button, toast and exporter stop only run when
        // playState is STATE_GENERATE.
        if (playState == PlayState.STATE_GENERATE) {
            findViewById<TextView>(R.id.view_done).apply {
                this.isEnabled = true
                this.isClickable = true
            }
            Toast.makeText(this, "取消视频生成", Toast.LENGTH_SHORT).show()
            // STATE_NONE means the next play tap goes through play() and calls player.start().
            playState = PlayState.STATE_NONE
            exporter?.stop()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by the plugin presenter.
        super.attachBaseContext(pluginPresenter.createContext(newBase))
    }

    override fun setTheme(resid: Int) {
        var resId = resid
        val theme = pluginPresenter.getTheme(resId)
        // A non-zero theme from the presenter replaces the requested one; 0 keeps the request.
        if (theme != 0) {
            resId = theme
        }
        super.setTheme(resId)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // Both overloads notify the presenter before launching.
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, null)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Holds the activity weakly so the listener, which is registered with a system service, does
     * not keep it alive; calls after collection do nothing.
     */
    private fun setupPhoneStateListener(): PhoneStateListener =
        object : PhoneStateListener() {
            private val activityRef = WeakReference(this@VideoEditorActivity)

            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                super.onCallStateChanged(state, incomingNumber)
                val activity = activityRef.get()
                activity?.let {
                    when (state) {
                        // resume only acts in STATE_PAUSE or STATE_PREVIEW_AT_TIME. Otherwise the
                        // end of a call changes nothing.
                        TelephonyManager.CALL_STATE_IDLE -> activity.resume()

                        TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                            // A ringing or answered call during export cancels it and closes the
                            // progress view.
                            if (exporting) {
                                activity.resetExport()
                                activity.loadingProgress.dismiss()
                            }
                            activity.pause()
                        }
                        else -> { }
                    }
                }
            }
        }

    /**
     * Closes the editor when the upload action arrives as a local broadcast.
     */
    inner class UploadVideoBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST" == intent.action) {
                this@VideoEditorActivity.finish()
            }
        }

    }

}
