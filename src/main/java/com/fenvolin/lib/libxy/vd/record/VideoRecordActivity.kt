/*
 * Records a video as a sequence of segments through a CameraController, with beauty and filter
 * panels, an aspect-ratio picker, torch, speed choice and two-step deletion of the last segment.
 * Each onResume checks camera and microphone permission, then runs init once (progress limits,
 * camera listener and aspect, view wiring, startPreview) and resumes the preview. The record
 * button alternates startRecording and pauseRecording, and the record callback drives the progress
 * bar, time label and confirm button, pausing and saving itself at the maximum duration. Saving
 * reports progress in a popup, then clears the segments, opens VideoEditorActivity with the output
 * path and finishes this screen after 300 ms. A PluginPresenter receives lifecycle calls and
 * supplies the base context, theme and activity-start hooks.
 */
package com.fenvolin.lib.libxy.vd.record

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fenvolin.lib.libxy.AnimatorCallbackAdapter
import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.LibLogger
import com.fenvolin.lib.libxy.XYConfig
import com.fenvolin.lib.libxy.common.view.XYProgressView
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity
import com.fenvolin.lib.libxy.vd.filter.BeautyFilterFragment
import com.fenvolin.lib.libxy.vd.filter.FilterFragment
import com.fenvolin.lib.libxy.vd.filter.FilterModel
import com.fenvolin.lib.libxy.vd.record.view.ComposeRecordBtn
import com.fenvolin.lib.libxy.vd.record.view.RecordProgressView
import com.fenvolin.lib.wdpermission.Permission
import com.fenvolin.lib.wdpermission.WDPermission
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener
import com.jalnelix.android.lib.media.mediakit.camera.CameraController
import com.jalnelix.android.lib.media.mediakit.camera.LetterboxDrawable
import com.jalnelix.android.lib.media.mediakit.camera.listener.AspectListener
import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig
import com.qualator.framework.bundle.PluginPresenter

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Camera objects, fragments and the popup are lazy, so none of them is created in the constructor;
 * the camera is first reached from init, which only runs after permissions are granted.
 */
class VideoRecordActivity : AppCompatActivity() {

    /**
     * Set only as the last step of init; onResume checks it so views and listeners are wired once
     * per activity instance, while later resumes only call resumePreview.
     */
    private var hasInit = false
    /**
     * Two-press delete state: the first backspace press sets it and marks the clip, the second
     * clears it and deletes; startRecord also clears it.
     */
    private var lastPartMarked = false
    private val recordButton by lazy {
        findViewById<ComposeRecordBtn>(R.id.compose_record)
    }
    /**
     * Created on the first generation progress callback; dismissed by onGenerateFail and
     * onGenerateComplete.
     */
    private val pop by lazy {
        XYProgressView(this).apply {
            cancelAction = null
        }
    }
    /**
     * The item's level is scaled by 10 and rounded before being passed to the controller, e.g.
     * level 0.46 gives 4.6 and then 5; models other than the three listed are ignored.
     */
    private val beautyFragment by lazy {
        BeautyFilterFragment { item ->
            val level = (item.level * 10).roundToInt()
            when (item) {
                FilterModel.MEIYAN -> {
                    // 磨皮
                    wdCamera.setSmoothing(level)
                }
                FilterModel.MEIBAI -> {
                    // 美白
                    wdCamera.setWhitening(level)
                }
                FilterModel.HONGRUN -> {
                    // 红润
                    wdCamera.setRuddiness(level)
                }
                else -> {
                }
            }
        }
    }
    /**
     * NONE only sets intensity to 0 and leaves the last overlay bitmap in place; any other item
     * loads its bitmap first and then passes item.level unscaled, unlike the ×10 used by the
     * beauty panel.
     */
    private val filterFragment by lazy {
        FilterFragment { item ->
            if (item == FilterModel.NONE) {
                wdCamera.setFilterIntensity(0f)
            } else {
                wdCamera.setOverlayBitmap(item.loadBitmap(this@VideoRecordActivity))
                wdCamera.setFilterIntensity(item.level)
            }
        }
    }
    /**
     * All preview, recording, torch and segment calls go through this controller, obtained from
     * getInstance on first access.
     */
    private val wdCamera: CameraController by lazy {
        CameraController.getInstance(true)
    }
    /**
     * The activity reads flash support and torch state from this object rather than asking the
     * controller, and writes rotation, aspect listener and aspect ratio into it.
     */
    private val cameraParam: CameraConfig by lazy {
        CameraConfig.create()
    }
    
    /**
     * Installed as the preview frame's foreground in initViews and animated between aspect modes
     * by setSelectAspect.
     */
    private val cameraAspectDrawable by lazy {
        LetterboxDrawable()
    }

    /**
     * Registered with the controller in initCamera; its methods update this activity's views.
     */
    private val cameraRecordCallBack = object : CameraController.RecordCallback {
        override fun onRecordStart() {
        }

        // Only logs and shows a toast; the record button and progress views keep whatever state
        // they had.
        override fun onRecordFail(e: Exception) {
            LibLogger.logger.ef("LibXuanyuan", "onRecordFail", e)
            Toast.makeText(this@VideoRecordActivity, "录制遇到错误", Toast.LENGTH_SHORT).show()
        }

        // milli is compared to the max duration and fed to the progress bar, so it is treated as
        // the total recorded time.
        override fun onProgress(milli: Long) {
            // 更新进度条
            findViewById<RecordProgressView>(R.id.record_progress_view).setProgress(milli)
            // 更新label
            val sec: Float = milli / 1000.0f
            // The label is rounded but the minimum check below uses the unrounded value: with
            // milli 4600 and a 5000 ms minimum the label reads 00:05 while confirm stays disabled
            // because 4.6 < 5.0.
            val secondRound = sec.roundToInt()
            findViewById<TextView>(R.id.progress_time).text = String.format(Locale.CHINA, "00:%02d", secondRound)
            // 更新确认确定按钮状态
            if (sec < XYConfig.recordMinDurationMs / 1000f) {
                // 未到最小录制时间
                findViewById<ImageView>(R.id.view_confirm).setImageResource(R.drawable.xy_ugc_confirm_disable)
                findViewById<ImageView>(R.id.view_confirm).isEnabled = false
            } else {
                // 已超过最小录制时间
                findViewById<ImageView>(R.id.view_confirm).setImageResource(R.drawable.xy_selector_record_confirm)
                findViewById<ImageView>(R.id.view_confirm).isEnabled = true
            }
            // 当录制时间达到最大录制时间时，停止
            if (milli >= XYConfig.recordMaxDurationMs) {
                // stopRecord pauses only while recording, then onRecordComplete asks the
                // controller to save, which leads to the generate callbacks below.
                stopRecord()
                onRecordComplete()
            }
        }

        // The value is shown as given with a percent sign appended, e.g. 42.5 becomes "42.5%".
        override fun onGenerateProgress(progress: Float) {
            // 展示生成进度
            pop.progress("已生成 ", "$progress%")
        }

        override fun onGenerateFail(e: Exception) {
            LibLogger.logger.ef("LibXuanyuan", "onRecordGenerateFail", e)
            pop.dismiss()
            Toast.makeText(this@VideoRecordActivity, "生成遇到错误", Toast.LENGTH_SHORT).show()
        }

        // Segments are cleared before leaving, so the recorded parts are not reused after the
        // editor opens.
        override fun onGenerateComplete(path: String, ms: Long) {
            pop.dismiss()
            // 清除已录制的片段
            wdCamera.clearSegments()
            startEditVideo(path)
        }
       
    }

    // 打开相机前，需要检测权限
    private fun requestPermissionsBlock(block: () -> Unit) {
        // An empty list (always the case below Android M) runs the block at once; otherwise it
        // runs only from onPermissionGranted, and a denial or never-ask-again finishes the
        // activity.
        val permissions = checkPermissions()
        if (permissions.isEmpty()) {
            block()
        } else {
            wdPermission.request(
                object : VDCommonPDefaultListener() {
                    override fun onPermissionGranted() {
                        block()
                    }

                    override fun onNeverAskAgain(permission: WDPermission, permissions: List<Permission>) {
                        super.onNeverAskAgain(permission, permissions)
                        finish()
                    }

                    override fun onPermissionDenied(permission: WDPermission, permissions: List<Permission>) {
                        super.onPermissionDenied(permission, permissions)
                        finish()
                    }

                    override fun onShowRationale(permission: WDPermission?, permissions: MutableList<Permission>?) {
                        super.onShowRationale(permission, permissions)
                    }
                },
                *permissions.toTypedArray()
            )
        }
    }

    /**
     * Created as a field initializer, so it already exists when attachBaseContext and setTheme
     * call it.
     */
    var mPluginPresenter = PluginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is notified before super.onCreate; the camera is not touched here but in
        // onResume after the permission check.
        mPluginPresenter.onCreate()
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.xy_activity_video_record_vd)
    }

    /**
     * Order matters: the callback and aspect are set before views are wired, startPreview comes
     * after the preview layout is attached, and hasInit is set only after all steps ran.
     */
    private fun init() {
        applyDurationLimits()
        initCamera()
        initViews()
        wdCamera.startPreview()
        hasInit = true
    }

    private fun applyDurationLimits() {
        // 最大录制时间
        findViewById<RecordProgressView>(R.id.record_progress_view).setMaxDuration(XYConfig.recordMaxDurationMs)
        // 最小录制时间
        findViewById<RecordProgressView>(R.id.record_progress_view).setMinDuration(XYConfig.recordMinDurationMs)
    }

    private fun initCamera() {
        // 设置监听
        wdCamera.setRecordListener(cameraRecordCallBack)
        // 相机参数设置
        cameraParam.rotation = windowManager.defaultDisplay.rotation
        // 宽高比变化回调
        cameraParam.aspectListener = object : AspectListener {
            override fun onAspectChanged(aspectDiff: Float) {
            }
        }
        // 默认高宽比：16：9
        setSelectAspect()
    }

    private fun initViews() {
        val frameLayout = findViewById<FrameLayout>(R.id.frameLayout)
        frameLayout.foreground = cameraAspectDrawable
        // A view can have only one parent: if the preview already sits in another ViewGroup it is
        // moved, if it already sits in frameLayout nothing changes, and if it has no parent it is
        // added.
        val previewParent = wdCamera.getPreviewLayout().getParent()
        if (previewParent is ViewGroup) {
            // 预览已挂在其他布局上时，先移除再添加
            if (previewParent != frameLayout) {
                previewParent.removeView(wdCamera.getPreviewLayout())
                frameLayout.addView(wdCamera.getPreviewLayout())
            }
        } else {
            //如果view没有parent，直接添加
            frameLayout.addView(wdCamera.getPreviewLayout())
        }
        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            back()
        }

        // 禁止重新完成按钮
        findViewById<ImageView>(R.id.view_confirm).isEnabled = false
        // 重新完成按钮灰度图
        findViewById<ImageView>(R.id.view_confirm).setImageResource(R.drawable.xy_ugc_confirm_disable)
        // 点击重新完成按钮
        findViewById<ImageView>(R.id.view_confirm).setOnClickListener {
            // 停止录制
            stopRecord()
            // 生成录制结果
            onRecordComplete()
        }
        // 点击视频退格键
        findViewById<ImageView>(R.id.view_backspace).setOnClickListener {
            // 删除上一段视频
            deleteLastPart()
        }
        // 点击闪光灯
        findViewById<ImageView>(R.id.btn_torch).setOnClickListener {
            // 切换闪光灯的开关状态
            toggleFlash()
        }
        // 判断是否支持闪光灯
        if (cameraParam.flashSupported) {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_selector_torch_close)
            findViewById<ImageView>(R.id.btn_torch).isEnabled = true
        } else {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_ugc_torch_disable)
            findViewById<ImageView>(R.id.btn_torch).isEnabled = false
        }
        // 默认选中正常速度
        val checkedItem = findViewById<RadioButton>(R.id.radio_normal)
        checkedItem.isChecked = true
        // 点击切换录制速度
        findViewById<RadioGroup>(R.id.group_speed).setOnCheckedChangeListener { _, checkId ->
            // 更改相机录制速度
            wdCamera.setRecordSpeed(
                when (checkId) {
                    // One third speed, about 0.333; radio_normal and any other id fall through to
                    // 1f.
                    R.id.radio_slowest -> 1f / 3
                    R.id.radio_slow -> 0.5f
                    R.id.radio_fast -> 1.25f
                    R.id.radio_fastest -> 2f
                    else -> 1f
                }
            )
        }
        // 点击改变显示比例
        findViewById<ImageView>(R.id.image_scale).setOnClickListener {
            scaleDisplay()
        }
        // 点击第一个可选比例
        findViewById<ImageView>(R.id.view_scale_first).setOnClickListener {
            selectAnotherAspect(firstSelectScale)
        }
        // 点击第二个可选比例
        findViewById<ImageView>(R.id.view_scale_second).setOnClickListener {
            selectAnotherAspect(secondSelectScale)
        }
        // 点击美颜
        findViewById<ImageView>(R.id.btn_beauty).setOnClickListener {
            hideFilterPanel()
            findViewById<ImageView>(R.id.btn_filter).setImageResource(R.drawable.xy_ugc_record_beautiful_girl)
            val visible: Boolean = findViewById<FrameLayout>(R.id.beauty_panel).visibility == View.VISIBLE
            findViewById<FrameLayout>(R.id.beauty_panel).visibility = if (visible) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.btn_beauty).setImageResource(if (visible) R.drawable.xy_ugc_record_beautiful_girl else R.drawable.xy_ugc_record_beautiful_girl_hover)
            findViewById<RelativeLayout>(R.id.layout_record_panel).visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                hideBeautyPanel()
            } else {
                showBeautyPanel()
            }
        }
        // 点击滤镜
        findViewById<ImageView>(R.id.btn_filter).setOnClickListener {
            hideBeautyPanel()
            findViewById<ImageView>(R.id.btn_beauty).setImageResource(R.drawable.xy_ugc_record_beautiful_girl)
            val visible: Boolean = findViewById<FrameLayout>(R.id.beauty_panel).visibility == View.VISIBLE
            findViewById<FrameLayout>(R.id.beauty_panel).visibility = if (visible) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.btn_filter).setImageResource(if (visible) R.drawable.xy_ugc_record_beautiful_girl else R.drawable.xy_ugc_record_beautiful_girl_hover)
            findViewById<RelativeLayout>(R.id.layout_record_panel).visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                hideFilterPanel()
            } else {
                showFilterPanel()
            }
        }
        // Resets both panels and both icons and brings the record panel back, whichever panel was
        // open.
        findViewById<FrameLayout>(R.id.mask).setOnClickListener {
            // 隐藏美颜/滤镜面板
            findViewById<FrameLayout>(R.id.beauty_panel).visibility = View.GONE
            // 当美化图标到默认状态
            findViewById<ImageView>(R.id.btn_beauty).setImageResource(R.drawable.xy_ugc_record_beautiful_girl)
            //当滤镜图标到默认状态
            findViewById<ImageView>(R.id.btn_filter).setImageResource(R.drawable.xy_ugc_record_beautiful_girl)
            // 设置记录面板可见性
            findViewById<RelativeLayout>(R.id.layout_record_panel).visibility = View.VISIBLE
            // 隐藏过滤面板
            hideFilterPanel()
            // 隐藏美化面板
            hideBeautyPanel()
        }

        // 点击切换前后摄像头
        findViewById<ImageView>(R.id.view_switch_camera).setOnClickListener {
            // The camera is switched first, so cameraParam reports the new camera's flash. When it
            // has none, a lit torch is turned off and the button disabled.
            wdCamera.switchCamera()
            if (cameraParam.flashSupported) {
                findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_selector_torch_close)
                findViewById<ImageView>(R.id.btn_torch).isEnabled = true
            } else {
                if (cameraParam.torchOn) {
                    wdCamera.toggleTorch()
                }
                findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_ugc_torch_disable)
                findViewById<ImageView>(R.id.btn_torch).isEnabled = false
            }
        }

        // 点击录制
        findViewById<ComposeRecordBtn>(R.id.compose_record).setOnClickListener {
            if (aspectSelectShow) {
                hideAspectSelectAnim()
                aspectSelectShow = !aspectSelectShow
            }
            switchRecord()
        }

    }

    /**
     * Permissions are rechecked on every resume; init runs only the first time, and resumePreview
     * runs on every resume including right after init's startPreview.
     */
    override fun onResume() {
        super.onResume()
        requestPermissionsBlock {
            if (!hasInit) init()
            wdCamera.resumePreview()
        }
    }

    /**
     * The torch is switched off and its button reset, an active recording is paused so its clip is
     * closed, and the controller is released; pausing the preview is left to onStop.
     */
    override fun onPause() {
        super.onPause()
        if (cameraParam.torchOn) {
            wdCamera.toggleTorch()
        }
        if (cameraParam.flashSupported) {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_selector_torch_close)
            findViewById<ImageView>(R.id.btn_torch).isEnabled = true
        } else {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_ugc_torch_disable)
            findViewById<ImageView>(R.id.btn_torch).isEnabled = false
        }
        if (wdCamera.isRecording) {
            pauseRecord()
        }
        wdCamera.release()
        mPluginPresenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        wdCamera.pausePreview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroy is the last controller call; the presenter is notified after it.
        wdCamera.destroy()
        mPluginPresenter.onDestroy()
    }

    /**
     * The fragment is added with an empty tag on first show only; later calls just show it in the
     * shared container.
     */
    private fun showBeautyPanel() {
        supportFragmentManager.beginTransaction().apply {
            if (!beautyFragment.isAdded) {
                add(R.id.beauty_panel, beautyFragment, "")
            }
            show(beautyFragment)
        }.commit()
    }

    private fun hideBeautyPanel() {
        supportFragmentManager.beginTransaction().apply {
            hide(beautyFragment)
        }.commit()
    }

    private fun showFilterPanel() {
        supportFragmentManager.beginTransaction().apply {
            if (!filterFragment.isAdded) {
                add(R.id.beauty_panel, filterFragment, "")
            }
            show(filterFragment)
        }.commit()
    }

    private fun hideFilterPanel() {
        supportFragmentManager.beginTransaction().apply {
            hide(filterFragment)
        }.commit()
    }

    //初始选中的比例
    private var currentAspectRatio = 0
    private var firstSelectScale = 2
    private var secondSelectScale = 1

    /**
     * 按当前选中的比例设置预览
     */
    private fun setSelectAspect() {
        // The drawable animates first, and the config and controller receive the new ratio only in
        // onComplete, so the camera switches after the animation while the icons below change at
        // once.
        cameraAspectDrawable.animateToAspectMode(currentAspectRatio, object : LetterboxDrawable.Callback {
            override fun onComplete() {
                cameraParam.setAspectRatio(currentAspectRatio)
                wdCamera.setAspectRatioMode(currentAspectRatio)
            }
        })
        // Example: from mode 0 (alternatives 2 and 1), picking the first alternative sets mode 2,
        // whose alternatives become 1 and 0.
        when (currentAspectRatio) {
            2 -> {
                //1:1
                findViewById<ImageView>(R.id.image_scale).setImageResource(R.drawable.xy_selector_aspect11)
                firstSelectScale = 1
                findViewById<ImageView>(R.id.view_scale_first).setImageResource(R.drawable.xy_selector_aspect43)
                secondSelectScale = 0
                findViewById<ImageView>(R.id.view_scale_second).setImageResource(R.drawable.xy_selector_aspect169)
            }
            1 -> {
                //4:3
                findViewById<ImageView>(R.id.image_scale).setImageResource(R.drawable.xy_selector_aspect43)
                firstSelectScale = 2
                findViewById<ImageView>(R.id.view_scale_first).setImageResource(R.drawable.xy_selector_aspect11)
                secondSelectScale = 0
                findViewById<ImageView>(R.id.view_scale_second).setImageResource(R.drawable.xy_selector_aspect169)
            }
            0 -> {
                //16:9
                findViewById<ImageView>(R.id.image_scale).setImageResource(R.drawable.xy_selector_aspect169)
                firstSelectScale = 2
                findViewById<ImageView>(R.id.view_scale_first).setImageResource(R.drawable.xy_selector_aspect11)
                secondSelectScale = 1
                findViewById<ImageView>(R.id.view_scale_second).setImageResource(R.drawable.xy_selector_aspect43)
            }
        }
    }

    /**
     * The icon is chosen from cameraParam.torchOn as read after toggleTorch.
     */
    private fun toggleFlash() {
        wdCamera.toggleTorch()
        if (cameraParam.torchOn) {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_selector_torch_open)
        } else {
            findViewById<ImageView>(R.id.btn_torch).setImageResource(R.drawable.xy_selector_torch_close)
        }
    }

    /**
     * Example: the first press only marks the last clip on the progress view; the second press
     * deletes it from the view and the controller, then refreshes the time and confirm state.
     */
    private fun deleteLastPart() {
        // 正在录制的时候，删除无效
        if (wdCamera.isRecording) return

        // 尚未标记上一段
        if (!lastPartMarked) {
            lastPartMarked = true
            findViewById<RecordProgressView>(R.id.record_progress_view).markLastClipPending()
            return
        }
        // 确定删除上一段
        lastPartMarked = false
        findViewById<RecordProgressView>(R.id.record_progress_view).deleteLastClip()
        wdCamera.deleteLastSegment()

        // 删除片段后，刷新时间
        val sec = wdCamera.recordedDuration / 1000
        findViewById<TextView>(R.id.progress_time).text = String.format(Locale.CHINA, "00:%02d", sec)
        // 更新确认按钮
        if (sec < XYConfig.recordMinDurationMs / 1000) {
            // 未到最小录制时间
            findViewById<ImageView>(R.id.view_confirm).setImageResource(R.drawable.xy_ugc_confirm_disable)
            findViewById<ImageView>(R.id.view_confirm).isEnabled = false
        } else {
            // 已超过最小录制时间
            findViewById<ImageView>(R.id.view_confirm).setImageResource(R.drawable.xy_selector_record_confirm)
            findViewById<ImageView>(R.id.view_confirm).isEnabled = true
        }
        // 没有剩余片段时，隐藏遮罩
        if (wdCamera.segmentCount == 0) findViewById<ImageView>(R.id.image_scale_mask).visibility = View.GONE
    }

    /**
     * Tracks whether the aspect row is shown; flipped by scaleDisplay and by the record click
     * handler.
     */
    private var aspectSelectShow = false

    private fun scaleDisplay() {
        if (!aspectSelectShow) {
            // 显示其他两个可选比例
            showAspectSelectAnim()
        } else {
            // 隐藏其他两个可选比例
            hideAspectSelectAnim()
        }
        // 改变选中状态
        aspectSelectShow = !aspectSelectShow
    }

    /**
     * The row is open when an alternative is tapped, so scaleDisplay closes it before the new mode
     * is applied.
     */
    private fun selectAnotherAspect(targetScale: Int) {
        scaleDisplay()
        currentAspectRatio = targetScale
        setSelectAspect()
    }

    /**
     * 隐藏选中
     */
    private fun hideAspectSelectAnim() {
        // Slides the row right by two widths plus two dividers in pixels over 80 ms, e.g. divider
        // 8 px and width 40 px give 96 px, and sets GONE once it ends.
        val hide = ObjectAnimator.ofFloat(
            findViewById<RelativeLayout>(R.id.layout_aspect_select),
            "translationX",
            0f,
            2 * (resources.getDimension(R.dimen.ugc_aspect_divider)
                    + resources.getDimension(R.dimen.ugc_aspect_width)))
        hide.duration = 80
        hide.addListener(object : AnimatorCallbackAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                findViewById<RelativeLayout>(R.id.layout_aspect_select).visibility = View.GONE
            }
        })
        hide.start()
    }

    /**
     * 显示其他可选的比例
     */
    private fun showAspectSelectAnim() {
        // Visibility is set at animation start so the row is seen while it slides from the offset
        // back to 0.
        val show = ObjectAnimator.ofFloat(
            findViewById<RelativeLayout>(R.id.layout_aspect_select),
            "translationX",
            2 * (resources.getDimension(R.dimen.ugc_aspect_divider)
                    + resources.getDimension(R.dimen.ugc_aspect_width)),
            0f)
        show.duration = 80
        show.addListener(object : AnimatorCallbackAdapter() {
            override fun onAnimationStart(animation: Animator) {
                findViewById<RelativeLayout>(R.id.layout_aspect_select).visibility = View.VISIBLE
            }
        })
        show.start()
    }

    /**
     * 获取打开应用设置页的 Intent
     *
     * @return [Intent]
     */
    fun getAppSettingIntent(): Intent {
        // Builds a package: URI for this app's details page; any exception falls back to the list
        // of all applications.
        return try {
            val uri = Uri.fromParts("package", packageName, null)
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri)
        } catch (e: Exception) {
            // 失败时打开应用列表设置页
            Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS)
        }
    }

    /**
     * 切换录制/暂停状态
     */
    private fun switchRecord() {
        // The controller's isRecording flag decides the branch, so the button always does the
        // opposite of the current state.
        if (wdCamera.isRecording) {
            pauseRecord()
        } else {
            startRecord()
        }
    }

    /**
     * Shared by the record button, stopRecord, onPause and back; re-enables backspace and shows
     * the speed group that startRecord hid.
     */
    private fun pauseRecord() {
        // 暂停录制
        wdCamera.pauseRecording()
        // The clip recorded since the last start ends here.
        findViewById<RecordProgressView>(R.id.record_progress_view).stopRecording()
        // 缩小录制按钮
        recordButton.scaleDown()
        // 可以删除视频退格键
        findViewById<ImageView>(R.id.view_backspace).setImageResource(R.drawable.xy_selector_delete_last_part)
        // 启用视频退格键
        findViewById<ImageView>(R.id.view_backspace).isEnabled = true
        // 显示速度选择面板
        findViewById<RadioGroup>(R.id.group_speed).visibility = View.VISIBLE
    }

    /**
     * Only pauses; segments stay in the controller so saveRecording can combine them.
     */
    private fun stopRecord() {
        if (wdCamera.isRecording) {
            pauseRecord()
        }
    }

    private fun startRecord() {
        // 开始录制
        wdCamera.startRecording()
        // A mark left from a previous backspace press is dropped, so the next press marks again
        // rather than deleting.
        lastPartMarked = false
        // 放大录制按钮
        recordButton.scaleUp()
        // 显示一个遮罩
        findViewById<ImageView>(R.id.image_scale_mask).visibility = View.VISIBLE
        // 禁止删除按钮
        findViewById<ImageView>(R.id.view_backspace).setImageResource(R.drawable.xy_ugc_delete_last_part_disable)
        // 禁用视频退格键
        findViewById<ImageView>(R.id.view_backspace).isEnabled = false
        // 隐藏速度选择面板
        findViewById<RadioGroup>(R.id.group_speed).visibility = View.GONE
    }

    /**
     * The editor is started first, then recording is stopped, preview paused and segments cleared,
     * and the activity finishes 300 ms later on the main scope.
     */
    private fun startEditVideo(path: String) {
        startActivity(Intent(this, VideoEditorActivity::class.java).apply {
            putExtra("key_video_editor_path", path)
        })
        releaseRecord()
        MainScope().launch {
            delay(300)
            finish()
        }
    }

    private fun onRecordComplete() {
        // The result arrives through onGenerateProgress, onGenerateFail or onGenerateComplete.
        wdCamera.saveRecording()
    }

    // 返回尚未授予的权限
    private fun checkPermissions(): List<String> {
        val permissionList = mutableListOf<String>()
        // Below Android M permissions are granted at install time, so the list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA)
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO)
            }
        }
        return permissionList
    }

    /**
     * Stops recording, pauses preview and clears segments, in that order.
     */
    private fun releaseRecord() {
        // 取消进度条闪烁
        findViewById<RecordProgressView>(R.id.record_progress_view)?.cancelBlink()
        // 停止录制
        wdCamera.stopRecording()
        // 中止视频预览
        wdCamera.pausePreview()
        // 清除缓冲区
        wdCamera.clearSegments()
    }

    /**
     * While recording, back only pauses; otherwise the recording is released, RESULT_CANCELED set,
     * a local cancel broadcast sent and the default back handling runs.
     */
    private fun back() {
        if (wdCamera.isRecording) {
            pauseRecord()
        } else {
            releaseRecord()
            setResult(Activity.RESULT_CANCELED)
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.fenvolin.lib.libxy.action.XY_CANCEL_BROADCAST"))
            super.onBackPressed()
        }
    }

    /**
     * Hardware back and the on-screen back view both go through back.
     */
    override fun onBackPressed() {
        back()
    }

    /**
     * NONE skips synchronization; this activity only reaches it from requestPermissionsBlock.
     */
    private val wdPermission: WDPermission by lazy(LazyThreadSafetyMode.NONE) {
        WDPermission(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // The presenter wraps the incoming context before the activity attaches it.
        super.attachBaseContext(mPluginPresenter.createContext(newBase))
    }

    override fun setTheme(resid: Int) {
        // A nonzero theme from the presenter replaces the requested one; 0 keeps resid.
        val parentThemeId = mPluginPresenter.getTheme(resid)
        super.setTheme(if (parentThemeId != 0) parentThemeId else resid)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // The presenter is told about the intent before the activity starts it; the two-argument
        // form passes null options to super.
        mPluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, null)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        mPluginPresenter.startActivityForResult(intent)
        super.startActivityForResult(intent, requestCode, options)
    }
}
