/*
 * Turns a long press on any of eleven effect buttons into a motion effect on the shared
 * TXVideoEditer and a colored segment on the host activity's timeline. onTouch waits 150 ms after
 * a down. If the finger is still down and has not slid past touchSlot, startEffectForView maps the
 * button to a MotionDataBean, and startEffect starts the editor effect at the timeline's current
 * time. Release or cancel leads to stopEffect, which ends the effect at the time of release,
 * closes the segment and shows the undo row. The undo row removes the last segment and calls
 * deleteLastEffect on the editor. isLongPressed, touching and effectApplied carry state between
 * these calls.
 */
package com.fenvolin.lib.libxy.edit.motion

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.fenvolin.lib.libxy.R
import com.fenvolin.lib.libxy.edit.EditWrapper
import com.fenvolin.lib.libxy.edit.TCVideoEditorActivity
import com.fenvolin.lib.libxy.edit.timeline.VideoTrimView
import com.tencent.ugc.TXVideoEditer

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TCMotionFragment : Fragment(),View.OnTouchListener {

    companion object

    /**
     * Set once the delayed job has run startEffectForView; while set, ACTION_UP/CANCEL stops the
     * effect and a new ACTION_DOWN is ignored.
     */
    private var isLongPressed = false
    /**
     * Fetched in onViewCreated; every call on it is skipped while it is null.
     */
    private var editer: TXVideoEditer? = null
    /**
     * Written by startEffect, and false when the activity disables effects; stopEffect returns
     * early when it is false.
     */
    private var effectApplied = false //是否有特效生效
    /**
     * Cleared by a slide past touchSlot or by UP/CANCEL; the delayed job reads it to tell a hold
     * from a tap.
     */
    private var touching = false //是否正在触摸
    private var downX = 0f //按下时的X坐标位置
    private var pressJob: Job? = null //等待判断长按的任务
    /**
     * Computed on the first ACTION_MOVE; if ViewConfiguration.get throws, 5 is used instead.
     */
    private val touchSlot by lazy {
        try {
            val vc = ViewConfiguration.get(context)
            vc.scaledTouchSlop
        } catch (e: Exception) {
            5
        }
    }            //触摸间距

    /**
     * effectId goes to the editor, selectBackgroundId shows while the effect runs, backgroundId
     * restores the button, and colorId tints the timeline segment.
     */
    class MotionDataBean(val viewId: Int, val effectId: Int, val selectBackgroundId:Int, val backgroundId:Int, val colorId:Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //先进行布局文件初始化
        return inflater.inflate(R.layout.xy_fragment_motion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editer = EditWrapper.getInstance().getEditer()
        // All eleven buttons share this fragment as listener, and they are told apart only by
        // view.id in startEffectForView and stopEffectForView.
        view.findViewById<Button>(R.id.btn_soul).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_split).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_light_wave).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_black).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_win_shadow).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_ghost_shadow).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_phantom).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_ghost).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_lightning).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_mirror).setOnTouchListener(this)
        view.findViewById<Button>(R.id.btn_illusion).setOnTouchListener(this)

        view.findViewById<LinearLayout>(R.id.view_repeal).setOnClickListener {
            applyRepealVisibility()
        }
    }

    /**
     * 获取外部时间轴
     */
    private fun getVideoTrimView(): VideoTrimView? {
        // The safe cast yields null for a host of another type or a detached fragment, and
        // applyRepealVisibility and stopEffect then do nothing.
        return (activity as? TCVideoEditorActivity)?.getTrimView()
    }

    /**
     * 时间轴撤销逻辑处理
     */
    private fun applyRepealVisibility() {
        val videoTrimView = getVideoTrimView()  //从视频剪切Activity中获取视频剪切句柄
        videoTrimView?.let {
            // Each click drops the last segment and the last editor effect together; with three
            // segments, the third click leaves none and hides the row.
            it.removeLastSegment()
            editer?.deleteLastEffect()  //删除最后一次特效事件
            if (it.isSegmentsEmpty()) {
                view!!.findViewById<LinearLayout>(R.id.view_repeal).visibility = View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
            }
        }//时间轴撤销逻辑处理
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val eventAction = motionEvent.action//当前的动作
        //如果特效正在播放，则不进行任何操作
        if (isLongPressed && eventAction == MotionEvent.ACTION_DOWN) {
            return false
        }
        when (eventAction) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                downX = motionEvent.x
                // Drops any job left by an earlier press, so only one delayed start is pending.
                pressJob?.cancel()
                // A tap released at 100 ms clears touching, so the job does nothing when the delay
                // ends; a hold of 150 ms or more starts this button's effect.
                pressJob = MainScope().launch {  //默认情况下，MainScope使用Dispatchers.Main作为默认调度程序,在主线程中运行
                    // 判断长按LongPress
                    delay(150)  //延时150毫秒后，startEffectForView
                    if (touching) {
                        startEffectForView(view)
                        isLongPressed = true
                    }
                }//判断长按LongPress
                // Consuming the down keeps this view receiving the rest of the gesture; later
                // events return false.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Only rightward travel is measured: with touchSlot 8 and downX 100, x 109 clears
                // touching, while x 91 leaves it set.
                if (motionEvent.x - downX > touchSlot) {
                    touching = false
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A short tap never set isLongPressed, so it reaches no stopEffect.
                if (isLongPressed) {
                    stopEffectForView(view)
                    isLongPressed = false
                }
                downX = 0f
                touching = false
            }
        }
        return false
    }

    /**
     * 点击触发动感特效并实现动感特效效果
     */
    private fun startEffectForView(view: View) {
        //通过view的id，对各个动感特效下的方法进行连接
        when (view.id) {
            // stopEffectForView builds the same bean for each button, and stopEffect passes its
            // effectId to the editor, so keep the two tables in step.
            R.id.btn_soul -> startEffect(MotionDataBean(R.id.btn_soul, 0, R.drawable.xy_shape_motion_spirit_press, R.drawable.xy_shape_motion_spirit, R.color.spirit_out_color_press))
            R.id.btn_split -> startEffect(MotionDataBean(R.id.btn_split, 1, R.drawable.xy_shape_motion_split_press, R.drawable.xy_shape_motion_split, R.color.screen_split_press))
            R.id.btn_light_wave -> startEffect(MotionDataBean(R.id.btn_light_wave, 3, R.drawable.xy_shape_motion_light_wave_press, R.drawable.xy_shape_motion_light_wave, R.color.light_wave_press))
            R.id.btn_black -> startEffect(MotionDataBean(R.id.btn_black, 2, R.drawable.xy_shape_motion_dark_press, R.drawable.xy_shape_motion_dark, R.color.dark_illusion_press))
            R.id.btn_win_shadow -> startEffect(MotionDataBean(R.id.btn_win_shadow, 4, R.drawable.xy_shape_motion_window_press, R.drawable.xy_shape_motion_window, R.color.win_shadow_color_press))
            R.id.btn_ghost_shadow -> startEffect(MotionDataBean(R.id.btn_ghost_shadow, 5, R.drawable.xy_shape_motion_ghost_shaddow_press, R.drawable.xy_shape_motion_ghost_shadow, R.color.ghost_shadow_color_press))
            R.id.btn_phantom -> startEffect(MotionDataBean(R.id.btn_phantom, 6, R.drawable.xy_shape_motion_phantom_press, R.drawable.xy_shape_motion_phantom, R.color.phantom_shadow_color_press))
            R.id.btn_ghost -> startEffect(MotionDataBean(R.id.btn_ghost, 7, R.drawable.xy_shape_motion_ghost_press, R.drawable.xy_shape_motion_ghost, R.color.ghost_color_press))
            R.id.btn_lightning -> startEffect(MotionDataBean(R.id.btn_lightning, 8, R.drawable.xy_shape_motion_lightning_press, R.drawable.xy_shape_motion_lightning, R.color.lightning_color_press))
            R.id.btn_mirror -> startEffect(MotionDataBean(R.id.btn_mirror, 9, R.drawable.xy_shape_motion_mirror_press, R.drawable.xy_shape_motion_mirror, R.color.mirror_color_press))
            R.id.btn_illusion -> startEffect(MotionDataBean(R.id.btn_illusion, 10, R.drawable.xy_shape_motion_illusion_press, R.drawable.xy_shape_motion_illusion, R.color.illusion_color_press))
        }
    }

    /**
     * 点击停止动感特效
     */
    private fun stopEffectForView(view: View) {
        when (view.id) {
            // On this path only viewId, effectId and backgroundId of the bean are read.
            R.id.btn_soul -> stopEffect(MotionDataBean(R.id.btn_soul, 0, R.drawable.xy_shape_motion_spirit_press, R.drawable.xy_shape_motion_spirit, R.color.spirit_out_color_press))
            R.id.btn_split -> stopEffect(MotionDataBean(R.id.btn_split, 1, R.drawable.xy_shape_motion_split_press, R.drawable.xy_shape_motion_split, R.color.screen_split_press))
            R.id.btn_light_wave -> stopEffect(MotionDataBean(R.id.btn_light_wave, 3, R.drawable.xy_shape_motion_light_wave_press, R.drawable.xy_shape_motion_light_wave, R.color.light_wave_press))
            R.id.btn_black -> stopEffect(MotionDataBean(R.id.btn_black, 2, R.drawable.xy_shape_motion_dark_press, R.drawable.xy_shape_motion_dark, R.color.dark_illusion_press))
            R.id.btn_win_shadow -> stopEffect(MotionDataBean(R.id.btn_win_shadow, 4, R.drawable.xy_shape_motion_window_press, R.drawable.xy_shape_motion_window, R.color.win_shadow_color_press))
            R.id.btn_ghost_shadow -> stopEffect(MotionDataBean(R.id.btn_ghost_shadow, 5, R.drawable.xy_shape_motion_ghost_shaddow_press, R.drawable.xy_shape_motion_ghost_shadow, R.color.ghost_shadow_color_press))
            R.id.btn_phantom -> stopEffect(MotionDataBean(R.id.btn_phantom, 6, R.drawable.xy_shape_motion_phantom_press, R.drawable.xy_shape_motion_phantom, R.color.phantom_shadow_color_press))
            R.id.btn_ghost -> stopEffect(MotionDataBean(R.id.btn_ghost, 7, R.drawable.xy_shape_motion_ghost_press, R.drawable.xy_shape_motion_ghost, R.color.ghost_color_press))
            R.id.btn_lightning -> stopEffect(MotionDataBean(R.id.btn_lightning, 8, R.drawable.xy_shape_motion_lightning_press, R.drawable.xy_shape_motion_lightning, R.color.lightning_color_press))
            R.id.btn_mirror -> stopEffect(MotionDataBean(R.id.btn_mirror, 9, R.drawable.xy_shape_motion_mirror_press, R.drawable.xy_shape_motion_mirror, R.color.mirror_color_press))
            R.id.btn_illusion -> stopEffect(MotionDataBean(R.id.btn_illusion, 10, R.drawable.xy_shape_motion_illusion_press, R.drawable.xy_shape_motion_illusion, R.color.illusion_color_press))
        }
    }

    /**
     * 点击按下，启动动感特效
     */
    private fun startEffect(motionDataBean: MotionDataBean) {
        // Unchecked cast: it throws if the host is not a TCVideoEditorActivity. When effects are
        // disabled, nothing starts and the later stopEffect returns early.
        if ((activity as TCVideoEditorActivity).isEffectDisabled()) {
            effectApplied = false
            return
        }
        //从视频剪切Activity中获取视频剪切句柄
        val videoTrimView = getVideoTrimView()
        videoTrimView?.let {
            //从视频剪切句柄中获取当前指示的入点位置
            val effectStartTimeMs = it.currentTimeMs
            // Set before the editor call so that the matching release runs the full stop path.
            effectApplied = true
            (activity as TCVideoEditorActivity).onEffectStart(true);
            //startEffect()的参数包括特效类型、动效开始的时间{type,effectStartTimeMs};
            editer?.startEffect(motionDataBean.effectId, effectStartTimeMs)
            //调整界面显示
            view!!.findViewById<Button>(motionDataBean.viewId).setBackgroundResource(motionDataBean.selectBackgroundId)
            // Opens a timeline segment in the effect's color; stopEffect closes it with
            // stopColorSegment.
            it.startColorSegment(resources.getColor(motionDataBean.colorId))
        }
    }

    /**
     * 松开
     * 根据TXVideoEditor中的stopEffect()函数停止生效的特效，
     * 并将正在配置的特效信息显示到视频剪切打开的时间轴上
     */
    private fun stopEffect(motionDataBean: MotionDataBean) {
        //从视频剪切Activity中获取视频剪切句柄
        val videoTrimView = getVideoTrimView()
        videoTrimView?.let {
            //进行判断。如果该动感特效生效。就停止运行
            if (!effectApplied) {
                // Because let is inline, this return leaves stopEffect itself, and the button,
                // timeline and editor stay untouched.
                return
            }
            view!!.findViewById<Button>(motionDataBean.viewId).setBackgroundResource(motionDataBean.backgroundId)
            (activity as TCVideoEditorActivity).onEffectStop()
            // The editor gets the start time read in startEffect and the time read here: pressed
            // at 2000 ms and released at 3500 ms gives startEffect(id, 2000), then stopEffect(id,
            // 3500).
            it.stopColorSegment()
            //从视频剪切句柄中获取当前指示的入点位置
            val effectStartTimeMs = it.currentTimeMs
            //使用stopEffect()函数停止动感特效，
            // stopEffect()函数的参数与startEffect()函数相同
            editer?.stopEffect(motionDataBean.effectId, effectStartTimeMs)
            //使时间轴撤销按钮显示
            view!!.findViewById<LinearLayout>(R.id.view_repeal).visibility = View.VISIBLE
        }
    }
}
