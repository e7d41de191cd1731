/*
 * Runs the video editing screen on an editer and video info that the EditorWrapper singleton must
 * already hold. The user picks a cut range on a thumbnail trim strip, previews it and exports it.
 * Playback is a small state machine in playState, and every call into the editer is gated on the
 * current state. Trim strip callbacks, tool selections, phone call events and editer position
 * updates all feed into seekTo, playRange, pausePlayback and stopPlayback. Done exports the range,
 * writes a JPEG cover from the first frame and opens XYVideoPreviewActivity, and onDestroy
 * releases the editer and the wrapper.
 */
package com.fenvolin.lib.libxy.edit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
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
import com.fenvolin.lib.libxy.LibLogger
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.XYVideoConfig
import com.fenvolin.lib.libxy.common.PathUtils
import com.fenvolin.lib.libxy.common.utils.FileUtils
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.edit.bubble.BubbleManager
import com.fenvolin.lib.libxy.edit.common.TCToolsView
import com.fenvolin.lib.libxy.edit.cutter.CutterFragment
import com.fenvolin.lib.libxy.edit.filter.StaticFilterFragment
import com.fenvolin.lib.libxy.edit.motion.MotionEffectFragment
import com.fenvolin.lib.libxy.edit.paster.PasterManager
import com.fenvolin.lib.libxy.edit.timeline.TrimOptListener
import com.fenvolin.lib.libxy.edit.timeline.VideoTrimView
import com.fenvolin.lib.libxy.preview.XYVideoPreviewActivity
import com.tencent.ugc.TXVideoEditConstants
import com.tencent.ugc.TXVideoEditer
import com.qualator.framework.bundle.PluginPresenter
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives click events from its own buttons, tool bar selections, and preview and trim events
 * from EditorWrapper while it is resumed.
 */
class TCVideoEditorActivity : FragmentActivity(), View.OnClickListener, EditorWrapper.TCVideoEditorWrapperListener,
    TCToolsView.OnItemClickListener {
    /**
     * The activity's context, theme, create, pause, destroy and startActivityForResult calls are
     * all forwarded to this presenter.
     */
    internal val pluginPresenter = PluginPresenter(this)

    /**
     * Resolves the same singleton that some methods reach directly through
     * EditorWrapper.getInstance(), so both paths share one editer and one cut range.
     */
    private val editorWrapper: EditorWrapper by lazy { EditorWrapper.getInstance() }

    private var currentFragment: Fragment? = null

    /**
     * Always holds one of the STATE_ constants. No preview method starts, pauses, resumes or stops
     * from STATE_GENERATE, so preview controls do nothing while an export runs.
     */
    private var playState = STATE_IDLE

    /**
     * The last time passed to seekTo. refreshPlayback uses it to resume from the seek point.
     */
    private var playPosition: Long = 0

    private var videoDuration: Long = 0

    /**
     * Read from the "resolution" extra with -1 as the default. startGenerateVideo maps it to the
     * generateVideo argument.
     */
    private var resolution: Int = -1

    /**
     * Defaults to 2400 when the extra is missing. A value of 0 makes startGenerateVideo fall back
     * to XYVideoConfig.bitrate.
     */
    private var bitRate = 0

    private lateinit var phoneListener: PhoneListener

    private var videoFromType: Int = -1

    private val progressView: XYProgressView by lazy { XYProgressView(this) }

    /**
     * Set true by onTrimStart, and cleared by seekTo and by position updates during playback.
     */
    var isDragging: Boolean = false
        private set

    private var videoPath: String? = null

    /**
     * Rebuilt on every successful applyIntent, so references to an older instance go stale after
     * onNewIntent.
     */
    lateinit var trimView: VideoTrimView
        private set

    private val cutterFragment: CutterFragment by lazy { CutterFragment() }

    private val staticFilterFragment: StaticFilterFragment by lazy { StaticFilterFragment() }

    private val motionFragment: MotionEffectFragment by lazy { MotionEffectFragment() }

    /**
     * Thumbnail bitmaps are posted through this handler so the trim view is only touched on the
     * main looper.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Finishes this activity when the upload action arrives. It is registered only after the first
     * applyIntent succeeds and is unregistered in onDestroy.
     */
    private val uploadReceiver: UploadVideoBroadcastReceiver by lazy { UploadVideoBroadcastReceiver() }

    /**
     * The values are only compared for equality and never ordered, so the gaps between them carry
     * no meaning.
     */
    companion object {
        const val STATE_IDLE = 0
        const val STATE_PREVIEWING = 1
        const val STATE_PREVIEW_SEEK = 6
        const val STATE_PREVIEW_RESUME = 2
        const val STATE_PREVIEW_PAUSE = 3
        const val STATE_PREVIEW_STOP = 4
        const val STATE_GENERATE = 8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is notified before the framework onCreate runs.
        pluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        // On Lollipop and later, content is laid out under the status bar and the bar is painted
        // black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
        setContentView(R.layout.xy_activity_video_editor)
        initClickListeners()
        initPhoneListener()
        val intent = intent
        // Finishes early when the wrapper has no editer or video info, and in that case the upload
        // receiver is never registered.
        if (!applyIntent(intent)) {
            finish()
            return
        }
        val filter = IntentFilter("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter)
    }

    /**
     * A new intent re-reads the extras and rebuilds the trim strip, the fragments and the preview
     * for the wrapper's current video, and finishes on failure.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!applyIntent(intent)) {
            finish()
        }
    }

    /**
     * Requires the wrapper to already hold an editer and videoInfo; otherwise it shows a toast and
     * returns false, and the caller finishes. The initial cut is 0..min(duration,
     * editMaxDurationMs): a 60000 ms video with a 15000 ms limit starts cut at 0..15000.
     */
    private fun applyIntent(intent: Intent): Boolean {
        if (editorWrapper.editer != null && editorWrapper.videoInfo != null) {
            videoDuration = editorWrapper.videoInfo.duration
            editorWrapper.setCutRange(0, min(videoDuration, XYVideoConfig.editMaxDurationMs))
            resolution = intent.getIntExtra("resolution", -1)
            bitRate = intent.getIntExtra("record_config_bite_rate", 2400)
            videoFromType = intent.getIntExtra("video_from_type", 2)
            videoPath = intent.getStringExtra("key_video_editor_path")
            // Returns the tool bar to its initial selection, since the cutter fragment is shown
            // again below.
            findViewById<TCToolsView>(R.id.editor_tools_view).reset()
            setupTrimView(intent)
            initEditor()
        } else {
            Toast.makeText(this, "状态异常，结束编辑", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun initPhoneListener() {
        // The listener holds the activity only weakly and is detached with LISTEN_NONE in
        // onDestroy. If the telephony service is unavailable, no listener is registered.
        phoneListener = PhoneListener(this)
        val telephonyManager =
            applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        telephonyManager?.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private fun initClickListeners() {
        findViewById<TCToolsView>(R.id.editor_tools_view).setOnItemClickListener(this)
        findViewById<TextView>(R.id.view_back).setOnClickListener(this)
        findViewById<TextView>(R.id.view_done).setOnClickListener(this)
        findViewById<ImageView>(R.id.view_play).setOnClickListener(this)
    }

    private fun initEditor() {
        // The cutter fragment is shown before the preview is bound to the video view.
        showCutterFragment()
        initPreview()
    }

    private fun setupTrimView(intent: Intent) {
        // Clearing the container keeps repeated applyIntent calls from stacking trim views.
        findViewById<FrameLayout>(R.id.layout_trim).removeAllViews()
        trimView = VideoTrimView(this, videoDuration, XYVideoConfig.editMinDurationMs, XYVideoConfig.editMaxDurationMs)
        trimView.setCursor()
        findViewById<FrameLayout>(R.id.layout_trim).addView(trimView)
        trimView.setOptListener(object : TrimOptListener {
            override fun onSeek(progress: Long) {
                seekTo(progress)
            }

            // Shows the selected length truncated to one decimal. For start 2000 and end 14350,
            // the duration is 12350, 12350/1000 is 12 and 12350/100 % 10 is 3, giving "12.3 s".
            // The range is then stored in the wrapper.
            override fun onRangeSelected(start: Long, end: Long) {
                val duration = end - start
                val displayValue = "${duration / 1000}.${(duration / 100) % 10}"
                cutterFragment.setTipText(String.format("已选取 $displayValue s"))
                EditorWrapper.getInstance().setCutRange(start, end)
            }

            // Pausing only acts while playing, so dragging from a paused or stopped state changes
            // nothing.
            override fun onDragStart() {
                pausePlayback()
            }
        })
        // prepare runs before thumbnailsCount, thumbWidth and thumbHeight are read for the
        // thumbnail request.
        trimView.prepare()
        editorWrapper.editer.getThumbnail(
            trimView.thumbnailsCount,
            trimView.thumbWidth,
            trimView.thumbHeight,
            false,
            object : TXVideoEditer.TXThumbnailListener {
                override fun onThumbnail(index: Int, timeMs: Long, bmp: Bitmap?) {
                    // Thumbnails are accepted while the wrapper holds fewer than thumbnailsCount.
                    // The first callback past that limit detaches the listener instead of adding
                    // another.
                    if (EditorWrapper.getInstance().thumbnails.size < trimView.thumbnailsCount) {
                        EditorWrapper.getInstance().addThumbnail(timeMs, bmp)
                        mainHandler.post {
                            trimView.addThumbnail(bmp!!)
                        }
                    } else {
                        editorWrapper.editer.setThumbnailListener(null)
                    }
                }
            })
    }

    /**
     * Binds the editer's preview to layout_video. It is called again from onActivityResult for
     * request codes 1 and 2.
     */
    private fun initPreview() {
        val preview = TXVideoEditConstants.TXPreviewParam()
        preview.videoView = findViewById(R.id.layout_video)
        preview.renderMode = 2
        editorWrapper.editer.initWithPreview(preview)
    }

    /**
     * Pauses first (a no-op unless playing) and shows the frame at timeMs. It then records the
     * position and enters STATE_PREVIEW_SEEK, so the next refreshPlayback resumes from that point.
     */
    fun seekTo(timeMs: Long) {
        pausePlayback()
        isDragging = false
        editorWrapper.editer.previewAtTime(timeMs)
        playPosition = timeMs
        playState = STATE_PREVIEW_SEEK
    }

    /**
     * Starts only from idle, stopped or seek. In any other state the call is ignored, which is why
     * onTrimStart stops playback before calling it.
     */
    fun playRange(startMs: Long, endMs: Long) {
        if (playState == STATE_IDLE || playState == STATE_PREVIEW_STOP || playState == STATE_PREVIEW_SEEK) {
            editorWrapper.editer.startPlayFromTime(startMs, endMs)
            playState = STATE_PREVIEWING
            findViewById<ImageView>(R.id.view_play).setImageResource(R.drawable.xy_ic_pause)
        }
    }

    /**
     * Acts only from the paused state and switches the button to the pause icon.
     */
    fun resumePlayback() {
        if (playState == STATE_PREVIEW_PAUSE) {
            editorWrapper.editer.resumePlay()
            playState = STATE_PREVIEW_RESUME
            findViewById<ImageView>(R.id.view_play).setImageResource(R.drawable.xy_ic_pause)
        }
    }

    /**
     * Acts only while previewing or resumed, and switches the button to the play icon.
     */
    fun pausePlayback() {
        if (playState == STATE_PREVIEW_RESUME || playState == STATE_PREVIEWING) {
            editorWrapper.editer.pausePlay()
            playState = STATE_PREVIEW_PAUSE
            findViewById<ImageView>(R.id.view_play).setImageResource(R.drawable.xy_ic_play)
        }
    }

    /**
     * Stops from any preview state except idle and stopped. It does nothing during STATE_GENERATE,
     * so onStop leaves a running export alone.
     */
    fun stopPlayback() {
        if (playState == STATE_PREVIEW_RESUME || playState == STATE_PREVIEWING
            || playState == STATE_PREVIEW_SEEK
            || playState == STATE_PREVIEW_PAUSE
        ) {
            editorWrapper.editer.stopPlay()
            playState = STATE_PREVIEW_STOP
            findViewById<ImageView>(R.id.view_play).setImageResource(R.drawable.xy_ic_play)
        }
    }

    override fun onStop() {
        super.onStop()
        stopPlayback()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 || requestCode == 2) {
            initPreview()
        }
    }

    /**
     * Reattaches as the wrapper listener. refreshPlayback then resumes after a pause, or plays the
     * whole cut range after a stop or on first show.
     */
    override fun onResume() {
        super.onResume()
        editorWrapper.addListener(this)
        refreshPlayback(false)
    }

    /**
     * Detaching here means no position or trim callbacks reach the activity while it is paused.
     */
    override fun onPause() {
        super.onPause()
        pausePlayback()
        editorWrapper.removeListener(this)
        pluginPresenter.onPause()
    }

    /**
     * Clears the bubble and paster managers, stops preview and dismisses progress. The editer's
     * thumbnail and process listeners are detached before it is cancelled and released, and only
     * then is the wrapper released and destroyed. The editer may be null when applyIntent failed.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver)
        val telephonyManager =
            applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        telephonyManager?.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
        BubbleManager.getInstance().clear()
        PasterManager.getInstance().clear()
        stopPlayback()
        progressView.dismiss()
        progressView.setCancelAction(null)
        editorWrapper.editer?.let {
            it.setThumbnailListener(null)
            it.setVideoProcessListener(null)
            it.cancel()
            it.release()
        }
        editorWrapper.removeListener(this)
        editorWrapper.release()
        editorWrapper.destroy()
        pluginPresenter.onDestroy()
    }

    /**
     * The trim cursor follows playback only while previewing or resumed, and the Int position is
     * widened to Long.
     */
    override fun onPlayPositionChanged(progress: Int) {
        if (playState == STATE_PREVIEW_RESUME || playState == STATE_PREVIEWING) {
            trimView.setCursor(progress.toLong())
            isDragging = false
        }
    }

    /**
     * In the seek state it returns so the shown frame stays put. Otherwise it stops preview and
     * replays the wrapper's cut range, unless the motion effect fragment is added and visible.
     */
    override fun onTrimStart() {
        isDragging = true
        if (playState == STATE_PREVIEW_SEEK) {
            return
        }
        stopPlayback()
        if (motionFragment.isAdded && !motionFragment.isHidden) {
            return
        }
        playRange(editorWrapper.startTime, editorWrapper.endTime)
    }

    private fun createThumbFile(videoOutputPath: String) {
        // Frame decoding and the JPEG write run on the IO dispatcher, and the result comes back to
        // the main thread for openPreview.
        MainScope().launch {
            // Save the first frame of the generated video as its cover image
            val thumbnailPath = withContext(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(videoOutputPath)
                    // A missing frame or any exception yields null, so the preview still opens but
                    // without a cover_path extra. The retriever is released in finally on every
                    // path.
                    val frame = retriever.getFrameAtTime(0) ?: return@withContext null
                    // The cover is written next to the video with ".jpg" appended, for example
                    // out.mp4 becomes out.mp4.jpg, at JPEG quality 90.
                    val thumbFile = File("$videoOutputPath.jpg")
                    FileOutputStream(thumbFile).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    thumbFile.absolutePath
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } finally {
                    retriever.release()
                }
            }
            openPreview(videoOutputPath, thumbnailPath)
        }
    }

    private fun openPreview(videoOutputPath: String, thumbnailPath: String?) {
        val intent = Intent(this, XYVideoPreviewActivity::class.java).apply {
            putExtra("video_from_type", 2)
        }
        intent.putExtra("video_path", videoOutputPath)
        thumbnailPath?.let { intent.putExtra("cover_path", thumbnailPath) }
        // The duration sent is the cut length. A range of 3000..18000 gives 15000.
        intent.putExtra("duration", editorWrapper.endTime - editorWrapper.startTime)
        intent.putExtra("from_edit_page", true)
        startActivity(intent)
    }

    private fun showCutterFragment() {
        switchFragment(cutterFragment, "cutter_fragment")
    }

    override fun onCutterSelected() {
        showCutterFragment()
    }

    override fun onFilterSelected() {
        switchFragment(staticFilterFragment, "static_filter_fragment")
    }

    override fun onMotionSelected() {
        switchFragment(motionFragment, "motion_fragment")
    }

    /**
     * Does nothing when the target is already current. Otherwise it hides the current fragment,
     * adds the target under its tag the first time and shows it after that, so switched-away
     * fragments stay added and keep their state.
     */
    private fun switchFragment(targetFragment: Fragment, tag: String) {
        if (targetFragment == currentFragment) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.hide(it)
        }
        if (!targetFragment.isAdded) {
            transaction.add(R.id.layout_container, targetFragment, tag)
        } else {
            transaction.show(targetFragment)
        }
        currentFragment = targetFragment
        transaction.commit()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.view_back -> onBackPressed()
            R.id.view_done -> onDoneClicked()
            // The play button toggles through refreshPlayback without force, so a playing preview
            // pauses.
            R.id.view_play -> refreshPlayback(false)
        }
    }

    override fun onBackPressed() {
        // A local cancel broadcast is sent before the default back handling finishes the screen.
        val intent = Intent("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        super.onBackPressed()
    }

    fun refreshPlayback(forceRefresh: Boolean) {
        val startTime = editorWrapper.startTime
        val endTime = editorWrapper.endTime
        // With start 1000, end 9000 and playPosition 4000 in the seek state, playback runs
        // 4000..9000, or 1000..4000 when the wrapper is reversed. A playPosition of exactly 1000
        // or 9000 falls through to the full range unless forceRefresh is true. forceRefresh also
        // skips the pause branch while playing.
        if (playState == STATE_IDLE || playState == STATE_PREVIEW_STOP) {
            playRange(startTime, endTime)
        } else if ((playState == STATE_PREVIEW_RESUME || playState == STATE_PREVIEWING) && !forceRefresh) {
            pausePlayback()
        } else if (playState == STATE_PREVIEW_PAUSE) {
            resumePlayback()
        } else if (playState == STATE_PREVIEW_SEEK
            && (playPosition in (startTime + 1) until endTime || forceRefresh)
        ) {
            if (!EditorWrapper.getInstance().isReverse) {
                playRange(playPosition, endTime)
            } else {
                playRange(startTime, playPosition)
            }
        } else {
            playRange(startTime, endTime)
        }
    }

    private fun onDoneClicked() {
        // Preview is stopped and pending editer work is cancelled before the export is configured.
        stopPlayback()
        editorWrapper.editer.cancel()
        findViewById<ImageView>(R.id.view_play).setImageResource(R.drawable.xy_ic_play)
        startGenerateVideo()
    }

    private fun startGenerateVideo() {
        // Entering STATE_GENERATE makes preview controls no-ops. The done button stays disabled
        // until onGenerateComplete or cancelGenerate.
        playState = STATE_GENERATE
        findViewById<TextView>(R.id.view_done).isEnabled = false
        findViewById<TextView>(R.id.view_done).isClickable = false
        val videoOutputPath = PathUtils.getOutputPath()
        // The progress view's cancel action is what routes a user cancel to cancelGenerate.
        progressView.setCancelAction {
            cancelGenerate()
        }
        progressView.progress("视频生成中", "0%")
        editorWrapper.editer.apply {
            // The cut range is re-applied from the wrapper, so the export uses the last range
            // chosen on the trim strip.
            setCutFromTime(editorWrapper.startTime, editorWrapper.endTime)
            setVideoGenerateListener(object : TXVideoEditer.TXVideoGenerateListener {
                override fun onGenerateComplete(result: TXVideoEditConstants.TXGenerateResult?) {
                    // Clearing the cancel action first means late onGenerateProgress calls no
                    // longer update the dialog.
                    progressView.setCancelAction(null)
                    if (result?.retCode == 0) {
                        progressView.dismiss()
                        // On success the progress view is dismissed and the cover is written, and
                        // the preview opens once that finishes.
                        createThumbFile(videoOutputPath)
                    } else {
                        LibLogger.getLogger().eu("LibXuanyuan", "VideoEditError", "errMsg",
                                result?.descMsg, "errCode", result?.retCode)
                        // For this return code, the licence file and its .tmp companion are
                        // deleted from the licence directory, and the user is asked whether to
                        // restart. A failed deletion is printed and the dialog is shown anyway.
                        if (result?.retCode == -5) {
                            try {
                                val licenceDir = FileUtils.getLicenceDir(this@TCVideoEditorActivity)
                                val licenceFile = File(licenceDir, "TXUgcSDK.licence")
                                val tmpFile = File(licenceDir, "TXUgcSDK.licence.tmp")
                                if (licenceFile.exists()) {
                                    licenceFile.delete()
                                }
                                if (tmpFile.exists()) {
                                    tmpFile.delete()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            AlertDialog.Builder(this@TCVideoEditorActivity)
                                .setTitle("License过期")
                                .setMessage("重新配置License需要重启App，现在要重启吗？")
                                .setNegativeButton("暂不") { dialog, _ ->
                                    progressView.dismiss()
                                    dialog.dismiss()
                                }
                                .setPositiveButton("重启") { dialog, _ ->
                                    killProcess()
                                    relaunchApp()
                                    progressView.dismiss()
                                    dialog.dismiss()
                                }.create().show()
                        } else {
                            // Any other failure shows the description and code, and the progress
                            // view stays up until the dialog is confirmed.
                            AlertDialog.Builder(this@TCVideoEditorActivity)
                                .setTitle("错误")
                                .setMessage("${result?.descMsg}\ncode=${result?.retCode}")
                                .setPositiveButton("确定") { dialog, _ ->
                                    progressView.dismiss()
                                    dialog.dismiss()
                                }
                                .create().show()
                        }
                    }
                    // Whatever the outcome, the done button is re-enabled and the state returns to
                    // idle, so the next refreshPlayback plays the whole cut range.
                    findViewById<TextView>(R.id.view_done).isEnabled = true
                    findViewById<TextView>(R.id.view_done).isClickable = true
                    playState = STATE_IDLE
                }

                override fun onGenerateProgress(progress: Float) {
                    // Updates only while a cancel action is set. A fraction of 0.427 is shown as
                    // "42%" because toInt truncates.
                    if (progressView.getCancelAction() != null) {
                        progressView.progress("视频生成中", "${(progress * 100).toInt()}%")
                    }
                }
            })
            // A bitrate of 0 is treated as unset and replaced by the configured default.
            if (bitRate != 0) {
                setVideoBitrate(bitRate)
            } else {
                setVideoBitrate(XYVideoConfig.bitrate)
            }
        }.also {
            // Resolution 0 passes 0 and resolution 2 passes 3. Every other value, including the -1
            // default, passes 2.
            when (resolution) {
                0 -> {
                    it.generateVideo(0, videoOutputPath)
                }
                2 -> {
                    it.generateVideo(3, videoOutputPath)
                }
                else -> {
                    it.generateVideo(2, videoOutputPath)
                }
            }
        }
    }

    /**
     * Called from the progress view's cancel action and from the phone listener. Its effects
     * beyond clearing the cancel action apply only during STATE_GENERATE, so a second call does
     * nothing more.
     */
    private fun cancelGenerate() {
        progressView.setCancelAction(null)
        if (playState == STATE_GENERATE) {
            findViewById<TextView>(R.id.view_done).isEnabled = true
            findViewById<TextView>(R.id.view_done).isClickable = true
            Toast.makeText(this, "取消视频生成", Toast.LENGTH_SHORT).show()
            playState = STATE_IDLE
            editorWrapper.editer?.cancel()
        }
    }

    private fun killProcess() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the package's launch intent with CLEAR_TOP and finishes this screen. Nothing happens
     * when the package has no launch intent.
     */
    private fun relaunchApp() {
        val packageManager = this.packageManager
        val intent = packageManager.getLaunchIntentForPackage(
            this@TCVideoEditorActivity.application.packageName
        )
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            this@TCVideoEditorActivity.finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is replaced by the one the presenter builds from it.
        super.attachBaseContext(pluginPresenter.createContext(newBase))
    }

    override fun setTheme(resid: Int) {
        // A theme of 0 from the presenter means no mapping, so the requested resource is used
        // unchanged.
        val theme = pluginPresenter.getTheme(resid)
        super.setTheme(if (theme != 0) theme else resid)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // Both overloads notify the presenter with the intent before the framework starts the
        // activity.
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        pluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * A nested class rather than an inner one, so it holds the activity only through the weak
     * reference and does nothing once that reference is cleared.
     */
    class PhoneListener constructor(editor: TCVideoEditorActivity) : PhoneStateListener() {
        private val editorRef: WeakReference<TCVideoEditorActivity> = WeakReference(editor)

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            val editor = editorRef.get() ?: return
            when (state) {
                // Ringing or an answered call cancels a running export and dismisses its progress,
                // then stops preview. The idle call state is ignored.
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                    if (editor.playState == STATE_GENERATE) {
                        editor.cancelGenerate()
                        editor.progressView.dismiss()
                    }
                    editor.stopPlayback()
                }
            }
        }
    }

    /**
     * An inner class, so finish closes the activity that registered it.
     */
    inner class UploadVideoBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST") {
                this@TCVideoEditorActivity.finish()
            }
        }
    }
}
