/*
 * Runs a track player as a state machine driven by a private message loop. The public control
 * calls check and change the shared volatile state under the object lock, then post a message. The
 * loop callbacks, onLoopMessage, onLoopPrepare, onLoopStop and onLoopError, then drive the track
 * render and notify both the subclass hooks and the optional listener. Playback is a
 * self-rescheduling PROCESS message: each one renders the frame at presentationTimeUs, advances it
 * by one frame step and posts the next, until the time leaves the render's duration or the player
 * pauses or stops.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.os.Message;

import com.jalnelix.android.lib.media.mediakit.v2.data.SampleFrame;
import com.jalnelix.android.lib.media.mediakit.v2.handler.MessageHandler;
import com.jalnelix.android.lib.media.mediakit.v2.track.Track;
import com.jalnelix.android.lib.media.mediakit.v2.track.TrackRender;

import java.util.List;

/**
 * @Desc 播放器基础逻辑：
 * 1、维护播放器内部消息队列，做为内部生命周期的分发
 * 2、维护播放过程中的各种状态
 */
abstract class BasePlayer<R extends TrackRender, T extends Track, F extends SampleFrame> implements MessageHandler.LoopCallBack, Player {

    // 播放器日志标识
    private static final String TAG = "BasePlayer";

    // 启动
    private final int MESSAGE_START = 8001;

    // 开始
    private final int MESSAGE_RESUME = 8002;

    // 暂停
    private final int MESSAGE_PAUSE = 8003;

    // 循环
    private final int MESSAGE_PROCESS = 8004;

    // 停止
    private final int MESSAGE_STOP = 8005;

    // 播放器内部维护的消息分发
    private final MessageHandler messageHandler;

    // 播放器播放轨道的渲染器
    private volatile R trackRender;

    // 播放器当前状态，默认空闲（STATE_NEW）
    private volatile int state = STATE_NEW;

    // 播放器当前显示时间
    private volatile long presentationTimeUs = 0L;

    // 待执行的seek目标时间，-1表示没有seek操作
    private volatile long seekToUs = -1L;

    // 播放器过程监控
    private Player.PlayProcessListener playProcessListener;

    /**
     * Registering this object as the loop callback is what routes queued messages, and the loop's
     * prepare, stop and error events, into the onLoop methods below.
     */
    public BasePlayer(String handlerName) {
        // 实例化播放器内部消息队列
        messageHandler = new MessageHandler(handlerName);
        // 设置消息队列的监听器
        messageHandler.setLoopCallBack(this);
    }

    /**
     * 开始播放前初始化
     */
    @Override
    public final void prepare() {
        // States used here: STATE_NEW, STATE_PREPARE, STATE_START, STATE_PAUSE, STATE_STOP, STATE_ERROR.
        // STATE_RESUME is accepted by pause and stop but never assigned in this class.
        synchronized (this) {
            // 空闲、停止、异常这三种状态是可以进行 prepare 操作的
            if (state != STATE_NEW &&
                    state != STATE_STOP &&
                    state != STATE_ERROR) {
                return;
            }
            // The state is set under the lock before the handler is prepared, so a concurrent
            // second prepare sees STATE_PREPARE and returns.
            state = STATE_PREPARE;
        }
        messageHandler.prepare();
    }

    /**
     * 开始播放
     */
    @Override
    public final void start() {
        synchronized (this) {
            // Only a prepared player can start, so a second start, or a start before prepare, is
            // ignored.
            if (state != STATE_PREPARE) {
                return;
            }
            state = STATE_START;
        }
        // START falls through the RESUME and PROCESS cases in onLoopMessage, so this one message
        // both sends the notifications and renders the first frame.
        messageHandler.sendEmptyMessage(MESSAGE_START);
    }

    /**
     * 暂停播放
     */
    @Override
    public final void pause() {
        synchronized (this) {
            // Pause is accepted from START or RESUME; it is the PAUSE message, which removes
            // queued PROCESS messages, that halts the frame chain.
            if (state != STATE_START &&
                    state != STATE_RESUME) {
                return;
            }
            state = STATE_PAUSE;
        }
        messageHandler.sendEmptyMessage(MESSAGE_PAUSE);
    }

    /**
     * 恢复播放
     */
    @Override
    public final void resume() {
        synchronized (this) {
            // From START, the queued PROCESS message is dropped because the RESUME case falls into
            // PROCESS and posts its own next frame; keeping both would run two frame chains at
            // once.
            if (state == STATE_START) {
                messageHandler.removeMessages(MESSAGE_PROCESS);
            }
            else if (state == STATE_PAUSE) {
                // From PAUSE the state returns to START, the state a pending seek must see to
                // count as normal playback rather than one silent frame.
                state = STATE_START;
            }
            else if (state == STATE_STOP) {
                // From STOP the position is rewound to zero and queued frames are dropped, while
                // the state itself is left as STOP here.
                presentationTimeUs = 0L;
                messageHandler.removeMessages(MESSAGE_PROCESS);
            }
            else {
                return;
            }
        }
        messageHandler.sendEmptyMessage(MESSAGE_RESUME);
    }

    /**
     * 停止播放
     */
    @Override
    public final void stop() {
        synchronized (this) {
            if (state != STATE_PREPARE &&
                    state != STATE_START &&
                    state != STATE_PAUSE &&
                    state != STATE_RESUME) {
                return;
            }
            // The state turns STOP at once, so a PROCESS message already queued renders nothing
            // and posts no next frame, even before the STOP message is handled.
            state = STATE_STOP;
        }
        messageHandler.sendEmptyMessage(MESSAGE_STOP);
    }

    /**
     * 释放播放器
     */
    @Override
    public void release() {
        // Release only stops the handler and does not change the state.
        messageHandler.stop();
    }

    /**
     * 播放器时间轴定位
     *
     * @param timeUs us为单位的播放进度
     */
    @Override
    public final void seekTo(long timeUs) {
        // Any negative target is stored as -1, the value meaning no seek is pending; for example,
        // seekTo(-5) cancels a pending seek.
        seekToUs = Math.max(timeUs, -1);
        // While playing, the running loop picks the target up on its next frame. Otherwise, when
        // no frame is queued, one PROCESS message applies the seek once without restarting
        // playback.
        if (!messageHandler.hasMessages(MESSAGE_PROCESS) && state != STATE_START) {
            messageHandler.sendEmptyMessage(MESSAGE_PROCESS);
        }
    }

    /**
     * 设置播放进度监听器
     *
     * @param playProcessListener 播放进度监听器
     */
    @Override
    public void setPlayProcessListener(Player.PlayProcessListener playProcessListener) {
        this.playProcessListener = playProcessListener;
    }

    /**
     * 获取播放进度监听器
     *
     * @return 播放进度监听器
     */
    @Override
    public Player.PlayProcessListener getPlayProcessListener() {
        return playProcessListener;
    }

    /**
     * 设置播放器轨道的渲染器，所有的渲染都是通过该渲染器完成的
     *
     * @param trackRender TRACK的渲染器模版对象
     */
    public void setTrackRender(R trackRender) {
        this.trackRender = trackRender;
    }

    /**
     * 获取当前播放器的渲染器
     *
     * @return 当前设置的渲染器
     */
    public R getTrackRender() {
        return trackRender;
    }

    // -------------------------------------------------------------------------------------------|

    /**
     * 播放消息的回调，根据消息最终要进行渲染处理
     *
     * @param msg 消息内容
     */
    @Override
    public final void onLoopMessage(Message msg) {
        // The listener is read once, so every callback for this message goes to the same instance.
        Player.PlayProcessListener listener = getPlayProcessListener();
        switch (msg.what) {
            // 启动与恢复都会继续向下执行，进入帧处理流程
            case MESSAGE_START:
                // Queued frames are dropped before the start callbacks so the frame chain begins
                // again from this message.
                messageHandler.removeMessages(MESSAGE_PROCESS);
                // 播放开始通知
                onPlayStart();
                if (listener != null) {
                    listener.onPlayStart();
                }
            case MESSAGE_RESUME:
                messageHandler.removeMessages(MESSAGE_PROCESS);
                // 播放恢复通知
                onPlayResume();
                if (listener != null) {
                    listener.onPlayResume();
                }
            case MESSAGE_PROCESS:
                // 一系列的参数准备
                long maxTimeUs = trackRender.getDuration();
                // A negative duration means there is no known end, and Long.MAX_VALUE keeps the
                // upper bound from ending playback.
                if (maxTimeUs < 0) {
                    maxTimeUs = Long.MAX_VALUE;
                }
                // A seek outside START is silent: the listener gets no progress and no next frame
                // is queued, so a paused player stays paused at the new position.
                boolean isSilent = seekToUs >= 0 && state != STATE_START;

                // seek 的目标时间不超过最大时间
                if (seekToUs >= 0) {
                    // seekTime < maxTime 的情况下，存在seek与真实时间差距太大的情况需要注意
                    if (toString().contains("Audio")) {
                        // For players whose toString contains "Audio", a seek only moves the clock
                        // if it is at least one second away. For example, seeking to 1_500_000
                        // from 1_200_000 leaves the time unchanged, though the seek is still
                        // consumed and onPlaySeekTo still fires.
                        if (Math.abs(seekToUs - presentationTimeUs) >= 1_000_000L) {
                            presentationTimeUs = Math.min(seekToUs, maxTimeUs);
                        }
                    } else {
                        // Targets past the end are clamped: with a 1_000_000 duration, seeking to
                        // 5_000_000 lands on 1_000_000 and shows the last frame.
                        presentationTimeUs = Math.min(seekToUs, maxTimeUs);
                    }
                    // The seek is cleared here so the next PROCESS message is neither silent nor
                    // applies the same seek again.
                    seekToUs = -1;
                    // 此处不能随意恢复，保证seek后状态不变，例如暂停时seek不能直接回到播放状态
                    onPlaySeekTo(presentationTimeUs);
                }

                // 进度在有效范围内时渲染当前帧，否则说明播放完成
                if (presentationTimeUs <= maxTimeUs && presentationTimeUs >= 0) {
                    // With a 1_000_000 duration and a 40_000 frame step, frames go out at 0,
                    // 40_000, ... 1_000_000, 26 in all. The next time, 1_040_000, falls out of
                    // range and ends playback.
                    F renderFrame = (F) trackRender.render(presentationTimeUs);

                    // 结束状态时不进行渲染处理
                    if (renderFrame != null && state != STATE_STOP) {
                        // A null frame, or a stop that arrived while this message waited, skips
                        // the hooks and listener, but the clock still advances.
                        onFrameProcess(presentationTimeUs, renderFrame);
                        onPlayProgress(presentationTimeUs);
                        if (listener != null && !isSilent) {
                            listener.onPlayProgress(presentationTimeUs);
                        }
                    }
                    // The step comes from onNextPresentationTime, so a subclass can change it
                    // without touching this loop.
                    presentationTimeUs = onNextPresentationTime(presentationTimeUs);

                    // 停留状态不进行递归播放
                    if (!isSilent && state != STATE_STOP) {
                        // Posting the next PROCESS message is what keeps playback going; pause
                        // removes it and stop suppresses it.
                        messageHandler.sendEmptyMessage(MESSAGE_PROCESS);
                    }
                } else {
                    // The state is left unchanged and no further frame is posted; a later seek can
                    // bring the clock back into range.
                    onPlayEnd();
                    if (listener != null) {
                        listener.onPlayEnd();
                    }
                }
                break;
            case MESSAGE_PAUSE:
                // 播放停顿通知
                onPlayPause();
                if (listener != null) {
                    listener.onPlayPause();
                }
                // Removal comes after the callbacks and stops the self-rescheduling chain.
                messageHandler.removeMessages(MESSAGE_PROCESS);
                break;
            case MESSAGE_STOP:
                // onLoopStop, which the stopped loop calls, tells the subclass and the listener
                messageHandler.stop();
                break;
        }
    }

    /**
     * 在内部线程中初始化播放器
     */
    @Override
    public final void onLoopPrepare() {
        // 先决条件检查
        if (trackRender == null) {
            // The render is required before anything below can run.
            throw new NullPointerException(this.toString() + " must be set track");
        }
        // 渲染器初始化
        onPrepareTrackRender(trackRender);
        // The subclass hook runs before the render prepares so it can configure the render, for
        // instance its output size. Track start times are set only after the render has prepared.
        trackRender.prepare();

        // 追加轨道
        appendTracks();
        // 播放器初始化通知
        onPlayPrepare();
        Player.PlayProcessListener listener = getPlayProcessListener();
        if (listener != null) {
            listener.onPlayPrepare();
        }
    }

    /**
     * 追加轨道时间轴
     */
    protected void appendTracks() {
        // With several tracks, the render's duration becomes their total and each track after the
        // first starts where the earlier ones end. For example, durations of 3s, 2s and 4s give a
        // 9s total and start times of 3s and 5s. With zero or one track nothing changes, and the
        // first track's start time is never set here.
        List<T> tracks = getTrackRender().getTrackList();
        if (tracks != null && tracks.size() > 1) {
            // 获取时间总长度
            long totalDurationUs = 0;
            for (T track : tracks) {
                totalDurationUs += track.getDuration();
            }
            getTrackRender().setDuration(totalDurationUs);
            long last = 0;
            for (int i = 0; i < tracks.size(); i ++) {
                // 下一个轨道
                int next = i + 1;
                if (next < tracks.size()) {
                    // StartPTS等于之前所有轨道的时长之和
                    last += tracks.get(i).getDuration();
                    tracks.get(next).setStartTime(last);
                }
            }
        }
    }

    /**
     * 停止播放
     */
    @Override
    public final void onLoopStop() {
        // The clock and any pending seek are reset so a later start begins at zero. The render is
        // released here, and onLoopPrepare is where it is prepared again.
        state = STATE_STOP;
        presentationTimeUs = 0L;
        seekToUs = -1L;
        trackRender.release();

        // 播放停止通知
        onPlayStop();
        Player.PlayProcessListener listener = getPlayProcessListener();
        if (listener != null) {
            listener.onPlayStop();
        }
    }

    /**
     * 播放器异常
     *
     * @param e 异常信息
     */
    @Override
    public final void onLoopError(Exception e) {
        // STATE_ERROR is one of the states from which prepare may run again.
        state = STATE_ERROR;
        onPlayError(e);
        Player.PlayProcessListener listener = getPlayProcessListener();
        if (listener != null) {
            listener.onPlayError(e);
        }
    }

    /**
     * 异步执行任务
     *
     * @param runnable 操作任务钩子
     */
    protected void post(Runnable runnable) {
        // The task is queued on the same handler that carries the playback messages.
        messageHandler.post(runnable);
    }

    // Getter Method
    // ---------------------------------------------------------------------------------------------

    /**
     * 获取各种状态
     *
     * @return 播放器状态
     */
    public int getState() {
        return state;
    }

    /**
     * 获取播放器渲染时间
     *
     * @return 播放器渲染的时间
     */
    public long getPresentationTime() {
        return presentationTimeUs;
    }

    /**
     * 计算下一帧的显示时间
     *
     * @param nowTime 当前的播放时间
     * @return 下一帧的播放时间
     */
    protected long onNextPresentationTime(long nowTime) {
        // The default step is the render's frame interval; for example, a 40_000 us interval moves
        // 0 to 40_000.
        return nowTime + trackRender.getFrameInterval();
    }

    /**
     * 更新帧准备完成
     */
    protected abstract void onFrameProcess(long presentationTimeUs, F frame);

    /**
     * render 初始化
     *
     * @param trackRender 渲染器
     */
    protected void onPrepareTrackRender(R trackRender) {}


    /**
     * 此处不能直接设置状态
     * seek 操作可以在播放、停顿、停止状态下启动
     */
    protected void onPlaySeekTo(long timeUs) {
    }

    /**
     * 播放初始化
     */
    protected void onPlayPrepare() {
    }

    /**
     * 当前的播放进度
     *
     * @param timeUs 播放的时间戳
     */
    protected void onPlayProgress(long timeUs) {
    }

    /**
     * 播放开始
     */
    protected void onPlayStart() {
    }

    /**
     * 播放恢复
     */
    protected void onPlayResume() {
    }

    /**
     * 播放完成
     */
    protected void onPlayEnd() {
    }

    /**
     * 播放暂停
     */
    protected void onPlayPause() {
    }

    /**
     * 播放停止
     */
    protected void onPlayStop() {
    }

    /**
     * 播放异常
     *
     * @param e 异常信息
     */
    protected void onPlayError(Exception e) {
    }
}
