/*
 * Hosts a video player inside a FrameLayout and drives it through the PlayStateParams state
 * machine. A player is opened only once two inputs are present: a Uri from setDataSource and a
 * surface reported by renderCallback.onSurfaceCreated. SET_DATA_WITH_* states hold start, pause
 * and seek requests made before the surface exists. PREPARING_* states hold requests made while
 * the player prepares, and onSurfaceCreated and onPrepared replay both kinds. Public calls and
 * player callbacks share state, mediaPlayer, surfaceHolder and the size fields, and each
 * transition reports beforeStateChange and then onStateChange to the listeners. PlayerConfig comes
 * from XML attributes or the caller; it gates pause, seek and volume and chooses the renderer,
 * player and decoder.
 */
package com.fenvolin.jalbelor.video.player;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.getkeepsafe.relinker.ReLinker;
import com.fenvolin.jalbelor.video.R;
import com.jalnelix.android.lib.vdplayer.IRenderView;
import com.jalnelix.android.lib.vdplayer.data.FileMediaDataSource;
import com.jalnelix.android.lib.vdplayer.view.SurfaceRenderView;
import com.jalnelix.android.lib.vdplayer.view.TextureRenderView;
import com.jalnelix.android.lib.vdplayer.widget.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkLibLoader;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.TextureMediaPlayer;

/**
 * 1、播放器的基本功能调用及回调
 * 2、播放器状态的转移起始过程也在这个类里面
 */
public class IjkVideoView extends FrameLayout {

    /**
     * Set by init to the application context, even when an Activity is passed in; openVideo and
     * the AudioManager lookup use it instead of the caller's context.
     */
    private Context appContext;

    /**
     * The current renderer; each render callback compares holder.getRenderView() against it and
     * ignores events from a renderer that has been replaced.
     */
    private IRenderView renderView;
    /**
     * 真正的播放器对象
     */
    private IMediaPlayer mediaPlayer;
    /**
     * Replaced by every setDataSource call; openVideo returns false while it is null.
     */
    private Uri videoUri;
    /**
     * Video width and height come from setVideoDimensions and start at zero; shouldWaitForSize
     * compares them with the surface size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Last surface size reported by onSurfaceChanged; it stays zero until the first change
     * callback.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Taken from MEDIA_INFO_VIDEO_ROTATION_CHANGED and applied again by setRenderView so that a
     * new renderer keeps the rotation.
     */
    private int videoRotation;
    //外部调用可能用到的位置
    private long seekPosition;
    //因为可能有宽高改变的情况，所以srm保留
    private int videoSarNum;
    /**
     * Sample aspect ratio pair; setRenderView applies it only when both parts are positive.
     */
    private int videoSarDen;
    /**
     * Latest percent from onBufferingUpdate; openVideo resets it to 0 for each new player.
     */
    private int bufferPercentage;
    //当前的播放器状态参数
    private PlayStateParams state = PlayStateParams.IDLE;
    /**
     * Set in onSurfaceCreated and cleared in onSurfaceDestroyed; openVideo refuses to run without
     * it.
     */
    private IRenderView.ISurfaceHolder surfaceHolder = null;

    /**
     * Assigned once in init before anything reads it; setRenderView, pause, seekTo, setState and
     * the audio methods all consult it.
     */
    private PlayerConfig config;
    /**
     * Walked with for-each loops on every notification, so a listener must not add or remove
     * listeners from inside its own callback.
     */
    private List<VideoStateListener> stateListeners = new ArrayList<>();
    /**
     * Stays null in the layout editor because init only fetches it outside edit mode.
     */
    private AudioManager audioManager;
    /**
     * Single slot that receives every info event before the view handles it; its return value is
     * ignored.
     */
    private IMediaPlayer.OnInfoListener externalInfoListener;
    private boolean muted = false;
    /**
     * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END, and reset by release
     * so a dropped player cannot leave it set.
     */
    private boolean buffering = false;

    /**
     * Inflation path: the config is read from the XML attributes through loadConfig.
     */
    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    /**
     * Code path: the given config is used as it is and no attributes are read.
     */
    public IjkVideoView(Context context, PlayerConfig config) {
        super(context);
        init(context, null, 0, config);
    }

    public PlayStateParams getState() {
        return state;
    }

    /**
     * 设置数据资源，也是真正驱动状态走起来的地方
     */
    public void setDataSource(Uri videoUri) {
        // needStop and CAN_START are the defaults for states that already own a player
        // (PREPARING*, PLAYING*, PAUSE, COMPLETE). Example: in PLAYING the Uri is swapped and
        // stop() releases the player and lands in CAN_START. Listeners then see
        // beforeStateChange(PLAYING, CAN_START) here and again inside stop.
        boolean needStop = true;
        //默认是需要进行状态的切换
        PlayStateParams toState = PlayStateParams.CAN_START;
        // States without a player keep or advance their state. The new Uri replaces a pending one
        // without a transition, so a queued start, pause or seek survives. The seek target is
        // reset to 0.
        switch (state) {
            // Data but no surface yet; SET_DATA waits for onSurfaceCreated.
            case IDLE:
                needStop = false;
                toState = PlayStateParams.SET_DATA;
                break;
            case SET_DATA:
            case CAN_START:
            case SET_DATA_WITH_START:
            case SET_DATA_WITH_PAUSE:
            case SET_DATA_WITH_SEEK_PAUSE:
            case SET_DATA_WITH_SEEK:
                needStop = false;
                toState = null;
                break;
            // The surface already exists, so having data makes the view ready to start.
            case SUR_CRET:
                needStop = false;
                toState = PlayStateParams.CAN_START;
                break;
        }
        // The Uri is assigned after the before-notification, so getVideoUri inside
        // beforeStateChange still returns the previous Uri.
        if (toState != null) {
            //和stop公用这一部分内部切换，不有外部通知，有内部通知
            notifyBeforeStateChange(toState);
            this.videoUri = videoUri;
            seekPosition = 0;
            if (needStop) {
                stop();
            } else {
                setState(toState);
            }
        } else {
            //状态不变，只更新数据
            this.videoUri = videoUri;
            seekPosition = 0;
        }
    }

    /**
     * Returns at once when muteEnabled is set, because that player is already created with zero
     * volume. Otherwise it adjusts the device STREAM_MUSIC volume, which is shared with other
     * audio, not just this player.
     */
    public void setMute(boolean muting) {
        if (config.muteEnabled) {
            return;
        }
        muted = muting;
        if (muting) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, -100, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
        }
    }

    /**
     * Negative values are raised to 0 before being passed to setStreamVolume on the device music
     * stream; muteEnabled turns the call into a no-op.
     */
    public void setVolume(int volume) {
        if (config.muteEnabled)
            return;
        if (volume < 0)
            volume = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    /**
     * 播放器状态变化、缓冲及错误的回调
     */
    public interface VideoStateListener {
        /**
         * Called while state still holds the old value, so getState() inside it returns before.
         */
        void beforeStateChange(PlayStateParams before, PlayStateParams after);

        /**
         * Called after the state field has been updated.
         */
        void onStateChange(PlayStateParams before, PlayStateParams after);

        /**
         * Fired for every player error, before errorListener moves the state, so state still shows
         * where the error happened.
         */
        void onError(int what, int extra);

        void onBufferingStart();

        void onBufferingEnd();
    }

    /**
     * No duplicate check is made: a listener added twice receives each callback twice, and
     * removeStateListener removes one copy per call.
     */
    public void addStateListener(VideoStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(VideoStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        externalInfoListener = listener;
    }

    /**
     * SET_DATA_WITH_... 到 SET_DATA 的路径
     * 其他已打开视频的状态到 CAN_START 的路径
     */
    public void stop() {
        // States without a player are left alone. Pending-request states drop the request back to
        // SET_DATA, since there is still no surface.
        switch (state) {
            case IDLE:
            case SUR_CRET:
            case CAN_START:
            case SET_DATA:
                //这个状态下不能执行相关的操作
                break;
            case SET_DATA_WITH_PAUSE:
            case SET_DATA_WITH_START:
            case SET_DATA_WITH_SEEK:
            case SET_DATA_WITH_SEEK_PAUSE:
                notifyBeforeStateChange(PlayStateParams.SET_DATA);
                setState(PlayStateParams.SET_DATA);
                break;
            // Every state with an opened player (PREPARING*, PLAYING*, PAUSE, COMPLETE) releases
            // it and returns to CAN_START, so a later start() opens the video again from the
            // beginning.
            default:
                notifyBeforeStateChange(PlayStateParams.CAN_START);
                // Release runs before setState, so onStateChange listeners already see no player
                // and getDuration returns -1.
                release();
                setState(PlayStateParams.CAN_START);
        }
    }

    public void start() {
        switch (state) {
            // If openVideo fails, for example with no surface or a bad Uri, listeners have had the
            // PREPARING before-notification but the state stays CAN_START.
            case CAN_START:
                notifyBeforeStateChange(PlayStateParams.PREPARING);
                if (openVideo()) {
                    setState(PlayStateParams.PREPARING);
                }
                break;
            // Without a surface the start is only recorded; onSurfaceCreated turns
            // SET_DATA_WITH_START into PREPARING.
            case SET_DATA:
                transitionTo(PlayStateParams.SET_DATA_WITH_START);
                break;
            case SET_DATA_WITH_PAUSE:
                transitionTo(PlayStateParams.SET_DATA_WITH_START);
                break;
            case SET_DATA_WITH_SEEK_PAUSE:
                transitionTo(PlayStateParams.SET_DATA_WITH_SEEK);
                break;
            case PREPARING_SEEK_PAUSE:
                transitionTo(PlayStateParams.PREPARING_SEEK);
                break;
            case PREPARING_PAUSE:
                transitionTo(PlayStateParams.PREPARING);
                break;
            // When the surface does not match the video yet, the state moves to
            // PLAYING_WAIT_FOR_SIZE without calling mediaPlayer.start; onSurfaceChanged starts the
            // player later. PLAYING, COMPLETE and the states without data fall through and are
            // ignored, so a finished video restarts only through seekTo.
            case PAUSE:
                if (shouldWaitForSize(videoWidth, videoHeight)) {
                    transitionTo(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                } else {
                    notifyBeforeStateChange(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    setState(PlayStateParams.PLAYING);
                }
                break;
        }
    }

    public void pause() {
        // With pauseEnabled false every pause call is ignored, whatever the state.
        if (!config.pauseEnabled) {
            return;
        }
        switch (state) {
            case PLAYING:
                notifyBeforeStateChange(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                setState(PlayStateParams.PAUSE);
                break;
            // In PLAYING_WAIT_FOR_SIZE the player was not started or was already paused; pausing
            // again just settles the state on PAUSE, and the later onSurfaceChanged no longer
            // starts it.
            case PLAYING_WAIT_FOR_SIZE:
                notifyBeforeStateChange(PlayStateParams.PAUSE);
                mediaPlayer.pause();
                setState(PlayStateParams.PAUSE);
                break;
            // A pause during preparation is recorded; onPrepared then calls pause instead of
            // start.
            case PREPARING:
                transitionTo(PlayStateParams.PREPARING_PAUSE);
                break;
            case SET_DATA_WITH_START:
                transitionTo(PlayStateParams.SET_DATA_WITH_PAUSE);
                break;
            case SET_DATA_WITH_SEEK:
                transitionTo(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                break;
            case PREPARING_SEEK:
                transitionTo(PlayStateParams.PREPARING_SEEK_PAUSE);
                break;
        }
    }

    public long getDuration() {
        // Outside PLAYING, PAUSE, PLAYING_WAIT_FOR_SIZE and COMPLETE, or with no player, the
        // result is -1. The (int) cast keeps only the low 32 bits, so a duration past
        // Integer.MAX_VALUE milliseconds would come back wrapped.
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    public long getCurrentPosition() {
        // Returns 0 while no player is in a playback state, including every PREPARING state.
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long msec) {
        // The direction checks compare against getCurrentPosition, which is 0 outside playback
        // states. So before playback any positive target counts as forward. Example: at 5000 ms,
        // seekTo(3000) with seekBackwardEnabled false returns here; a target equal to the position
        // passes both checks.
        if (getCurrentPosition() > msec && !config.seekBackwardEnabled) {
            return;
        }
        if (getCurrentPosition() < msec && !config.seekForwardEnabled) {
            return;
        }
        // Stored before the switch, so repeated seeks in SET_DATA_WITH_SEEK or PREPARING_SEEK keep
        // only the latest target for onPrepared.
        seekPosition = msec;
        switch (state) {
            case SET_DATA_WITH_PAUSE:
                transitionTo(PlayStateParams.SET_DATA_WITH_SEEK_PAUSE);
                break;
            case SET_DATA_WITH_START:
                transitionTo(PlayStateParams.SET_DATA_WITH_SEEK);
                break;
            // After completion a seek replays the video: the player seeks, starts and the state
            // becomes PLAYING.
            case COMPLETE:
                notifyBeforeStateChange(PlayStateParams.PLAYING);
                mediaPlayer.seekTo(msec);
                mediaPlayer.start();
                setState(PlayStateParams.PLAYING);
                break;
            // With a live player the seek is direct and the state is kept; seekCompleteListener
            // may then switch PLAYING to PLAYING_WAIT_FOR_SIZE.
            case PLAYING_WAIT_FOR_SIZE:
            case PLAYING:
                mediaPlayer.seekTo(msec);
                break;
            case PAUSE:
                mediaPlayer.seekTo(msec);
                break;
            // The player is not prepared yet, so the seek is recorded and onPrepared applies
            // seekPosition.
            case PREPARING:
                transitionTo(PlayStateParams.PREPARING_SEEK);
                break;
            case PREPARING_PAUSE:
                transitionTo(PlayStateParams.PREPARING_SEEK_PAUSE);
                break;
        }
    }

    /**
     * True for every state outside IDLE, SET_DATA, CAN_START and SUR_CRET, including the
     * SET_DATA_WITH_* states where no player exists yet.
     */
    public boolean isStarted() {
        return !isStopped();
    }

    public boolean isPreparing() {
        return state == PlayStateParams.PREPARING
                || state == PlayStateParams.PREPARING_PAUSE
                || state == PlayStateParams.PREPARING_SEEK
                || state == PlayStateParams.PREPARING_SEEK_PAUSE;
    }

    public boolean isPlaying() {
        return state == PlayStateParams.PLAYING
                || state == PlayStateParams.PLAYING_WAIT_FOR_SIZE;
    }

    public boolean isPaused() {
        // Counts recorded pause requests as paused, even before a player exists.
        return state == PlayStateParams.SET_DATA_WITH_PAUSE
                || state == PlayStateParams.PAUSE
                || state == PlayStateParams.SET_DATA_WITH_SEEK_PAUSE
                || state == PlayStateParams.PREPARING_PAUSE
                || state == PlayStateParams.PREPARING_SEEK_PAUSE;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isComplete() {
        return state == PlayStateParams.COMPLETE;
    }

    public boolean isStopped() {
        return state == PlayStateParams.IDLE
                || state == PlayStateParams.SET_DATA
                || state == PlayStateParams.CAN_START
                || state == PlayStateParams.SUR_CRET;
    }

    public int getBufferPercentage() {
        // Reports 0 once release has cleared the player, even though the field keeps its last
        // value until the next openVideo.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, PlayerConfig playerConfig) {
        // Either way appContext ends up as the application context, so the view never holds the
        // caller's Activity through this field.
        if (context instanceof Application) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }
        //读取配置信息，若已经传入则不用再读取
        if (playerConfig == null) {
            playerConfig = loadConfig(context, attrs, defStyleAttr);
        }
        // config must be set before addRenderView, because setRenderView reads config.aspectRatio.
        config = playerConfig;
        addRenderView(playerConfig.renderType);
        // In the layout editor no AudioManager is fetched.
        if (!isInEditMode()) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (config.keepScreenOn) {
            setKeepScreenOn(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (config.keepScreenOn) {
            setKeepScreenOn(false);
        }
    }

    /**
     * 释放播放器资源句柄
     */
    private void release() {
        buffering = false;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            MediaManager.INSTANCE.releasePlayerAsync(mediaPlayer);
            mediaPlayer = null;
            if (!config.muteEnabled) {
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Builds a fresh config from the style attributes without touching this view.
     */
    public PlayerConfig loadConfig(Context context, AttributeSet attrs, int defStyleAttr) {
        PlayerConfig config = new PlayerConfig();
        //播放器基本属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IjkVideoView, defStyleAttr, 0);
        // Each default is the PlayerConfig field value.
        config.setAspectRatio(a.getInt(R.styleable.IjkVideoView_ijk_aspect_ratio, config.aspectRatio))
                .setOverlayFormat(a.getInt(R.styleable.IjkVideoView_ijk_overlay_format, config.overlayFormat))
                .setOpenSLES(a.getBoolean(R.styleable.IjkVideoView_ijk_open_sles, config.openSLES))
                .setKeepScreenOn(a.getBoolean(R.styleable.IjkVideoView_ijk_keep_screen_on, config.keepScreenOn))
                .setAutoKeepScreen(a.getBoolean(R.styleable.IjkVideoView_ijk_auto_keep_screen, config.autoKeepScreen))
                .setMediaCodecAutoRotate(a.getBoolean(R.styleable.IjkVideoView_ijk_media_codec_auto_rotate, config.mediaCodecAutoRotate))
                .setMediaCodecResolutionChange(a.getBoolean(R.styleable.IjkVideoView_ijk_media_codec_resolution_change, config.mediaCodecResolutionChange))
                .setTextureMediaPlayer(a.getBoolean(R.styleable.IjkVideoView_ijk_texture_media_player, config.textureMediaPlayer))
                .setPauseEnabled(a.getBoolean(R.styleable.IjkVideoView_ijk_pause_enabled, config.pauseEnabled))
                .setSeekBackwardEnabled(a.getBoolean(R.styleable.IjkVideoView_ijk_seek_backward_enabled, config.seekBackwardEnabled))
                .setSeekForwardEnabled(a.getBoolean(R.styleable.IjkVideoView_ijk_seek_forward_enabled, config.seekForwardEnabled))
                .setMuteEnabled(a.getBoolean(R.styleable.IjkVideoView_ijk_mute_enabled, config.muteEnabled));
        // Unknown integers leave the default. Example: ijk_render_type 2 selects TEXTURE_VIEW,
        // while 5 keeps SURFACE_VIEW; player and decode types follow the same rule.
        int renderInt = a.getInt(R.styleable.IjkVideoView_ijk_render_type, config.renderType.getValue());
        if (renderInt == RenderType.SURFACE_VIEW.getValue()) {
            config.setRenderType(RenderType.SURFACE_VIEW);
        } else if (renderInt == RenderType.TEXTURE_VIEW.getValue()) {
            config.setRenderType(RenderType.TEXTURE_VIEW);
        }
        int playerInt = a.getInt(R.styleable.IjkVideoView_ijk_player_type, config.playerType.getValue());
        if (playerInt == PlayerType.IJK_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.IJK_PLAYER);
        } else if (playerInt == PlayerType.ANDROID_PLAYER.getValue()) {
            config.setPlayerType(PlayerType.ANDROID_PLAYER);
        }
        int decodeInt = a.getInt(R.styleable.IjkVideoView_ijk_decode_type, config.decodeType.getValue());
        if (decodeInt == DecodeType.SOFTWARE.getValue()) {
            config.setDecodeType(DecodeType.SOFTWARE);
        } else if (decodeInt == DecodeType.HARDWARE.getValue()) {
            config.setDecodeType(DecodeType.HARDWARE);
        }
        // A TypedArray must be recycled after reading, and the config is fully filled by then.
        a.recycle();
        return config;
    }

    private void setRenderView(IRenderView view) {
        // The old renderer is unhooked before the new one goes in. The player stops drawing to it,
        // its callback is removed, and renderView is nulled before removeView, so surface events
        // raised during removal fail the holder check in renderCallback.
        if (renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
            View renderUIView = renderView.getView();
            renderView.removeRenderCallback(renderCallback);
            renderView = null;
            removeView(renderUIView);
        }
        // A null view only removes the current renderer; addRenderView passes null when no type
        // matches.
        if (view == null) {
            return;
        }
        renderView = view;
        renderView.setAspectRatio(config.aspectRatio);
        // Size and sample aspect ratio are pushed only when already known (positive), so a
        // renderer swapped in mid-playback shows the right shape at once.
        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }
        if (videoSarNum > 0 && videoSarDen > 0) {
            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }
        View renderUIView = renderView.getView();
        // WRAP_CONTENT with centre gravity lets the renderer size itself from the video size and
        // aspect ratio inside this layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);
        renderView.addRenderCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
    }

    /**
     * 根据渲染类型创建渲染器并添加到当前View中
     */
    private void addRenderView(RenderType type) {
        View renderUIView = null;
        // Covers both RenderType values; the created view is cast to IRenderView, so each renderer
        // class must implement it.
        switch (type) {
            case SURFACE_VIEW:
                renderUIView = new SurfaceRenderView(getContext());
                break;
            case TEXTURE_VIEW:
                renderUIView = new TextureRenderView(getContext());
                break;
        }

        setRenderView((IRenderView) renderUIView);
    }

    /**
     * 通知状态即将改变，并切换到新状态
     */
    protected void transitionTo(PlayStateParams toState) {
        notifyBeforeStateChange(toState);
        setState(toState);
    }

    /**
     * 只通知状态即将改变，不修改当前状态
     */
    protected void notifyBeforeStateChange(PlayStateParams toState) {
        // state is unchanged here, so listeners receive the current state as before.
        LogUtil.i("TAG", "IjkVideoView Before Change state: " + toState);
        for (VideoStateListener listener : stateListeners) {
            listener.beforeStateChange(state, toState);
        }
    }

    /**
     * 修改播放器状态并通知状态已改变
     */
    private void setState(PlayStateParams toState) {
        // prevState is captured before assignment so onStateChange receives both ends of the
        // transition.
        PlayStateParams prevState = state;
        state = toState;
        for (VideoStateListener listener : stateListeners) {
            listener.onStateChange(prevState, toState);
        }
        // Automatic screen-on applies only when keepScreenOn is off. The screen is kept on in
        // PLAYING, PLAYING_WAIT_FOR_SIZE, PREPARING, PREPARING_SEEK and SET_DATA_WITH_START, and
        // released in every other state, including the paused PREPARING variants.
        if (!config.keepScreenOn && config.autoKeepScreen) {
            if (toState == PlayStateParams.PLAYING || toState == PlayStateParams.SET_DATA_WITH_START
                    || toState == PlayStateParams.PREPARING || toState == PlayStateParams.PREPARING_SEEK
                    || toState == PlayStateParams.PLAYING_WAIT_FOR_SIZE) {
                setKeepScreenOn(true);
            } else {
                setKeepScreenOn(false);
            }
        }
    }

    /**
     * 属性配置类
     */
    public static class PlayerConfig {

        /**
         * 是否在播放时保持屏幕高亮显示
         */
        boolean keepScreenOn = false;
        /**
         * 是否在播放时自动保持屏幕高亮显示
         */
        boolean autoKeepScreen = true;
        /**
         * 渲染相关配置
         */
        int aspectRatio = 0;
        /**
         * Read only by init when the renderer is created, so changing it afterwards does not swap
         * the renderer.
         */
        RenderType renderType = RenderType.SURFACE_VIEW;

        /**
         * 播放器相关配置
         */
        PlayerType playerType = PlayerType.IJK_PLAYER;
        //是否使用opensl
        boolean openSLES = false;
        /**
         * Passed to the ijk player as the overlay-format option in createMediaPlayer.
         */
        int overlayFormat = IjkMediaPlayer.SDL_FCC_RV32;
        /**
         * HARDWARE turns on the mediacodec option and the two mediaCodec flags below; SOFTWARE
         * turns mediacodec off and ignores them.
         */
        DecodeType decodeType = DecodeType.SOFTWARE;
        boolean mediaCodecAutoRotate = true;
        boolean mediaCodecResolutionChange = false;
        /**
         * Wraps whichever player is created in a TextureMediaPlayer.
         */
        boolean textureMediaPlayer = false;
        /**
         * When false, pause() is a no-op in every state.
         */
        boolean pauseEnabled = true;
        boolean seekBackwardEnabled = true;
        boolean seekForwardEnabled = true;
        //是否禁用声音
        boolean muteEnabled = false;

        /**
         * Each setter returns the same config so calls can be chained, as loadConfig does.
         */
        public PlayerConfig setAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public PlayerConfig setRenderType(RenderType renderType) {
            this.renderType = renderType;
            return this;
        }

        public PlayerConfig setOverlayFormat(int overlayFormat) {
            this.overlayFormat = overlayFormat;
            return this;
        }

        public PlayerConfig setOpenSLES(boolean openSLES) {
            this.openSLES = openSLES;
            return this;
        }

        public PlayerConfig setPlayerType(PlayerType playerType) {
            this.playerType = playerType;
            return this;
        }

        public PlayerConfig setKeepScreenOn(boolean keepScreenOn) {
            this.keepScreenOn = keepScreenOn;
            return this;
        }

        public PlayerConfig setAutoKeepScreen(boolean autoKeepScreen) {
            this.autoKeepScreen = autoKeepScreen;
            return this;
        }

        public PlayerConfig setDecodeType(DecodeType decodeType) {
            this.decodeType = decodeType;
            return this;
        }

        public PlayerConfig setMediaCodecAutoRotate(boolean mediaCodecAutoRotate) {
            this.mediaCodecAutoRotate = mediaCodecAutoRotate;
            return this;
        }

        public PlayerConfig setMediaCodecResolutionChange(boolean mediaCodecResolutionChange) {
            this.mediaCodecResolutionChange = mediaCodecResolutionChange;
            return this;
        }

        public PlayerConfig setTextureMediaPlayer(boolean textureMediaPlayer) {
            this.textureMediaPlayer = textureMediaPlayer;
            return this;
        }

        public PlayerConfig setSeekBackwardEnabled(boolean seekBackwardEnabled) {
            this.seekBackwardEnabled = seekBackwardEnabled;
            return this;
        }

        public PlayerConfig setSeekForwardEnabled(boolean seekForwardEnabled) {
            this.seekForwardEnabled = seekForwardEnabled;
            return this;
        }

        public PlayerConfig setPauseEnabled(boolean pauseEnabled) {
            this.pauseEnabled = pauseEnabled;
            return this;
        }

        public PlayerConfig setMuteEnabled(boolean muteEnabled) {
            this.muteEnabled = muteEnabled;
            return this;
        }

    }


    /**
     * android内部播放器与Ijk内部播放器的枚举
     */
    public enum PlayerType {
        /**
         * The numbers match the integers loadConfig reads from ijk_player_type.
         */
        IJK_PLAYER(1),
        ANDROID_PLAYER(2);
        int value;

        PlayerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 软硬解码器枚举
     */
    public enum DecodeType {

        /**
         * The numbers match the integers loadConfig reads from ijk_decode_type.
         */
        SOFTWARE(1),
        HARDWARE(2);
        int value;

        DecodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 渲染类型，用于切换渲染器
     */
    public enum RenderType {
        /**
         * The numbers match the integers loadConfig reads from ijk_render_type.
         */
        SURFACE_VIEW(1),
        TEXTURE_VIEW(2);
        int value;

        RenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * IDLE状态，无任何数据
     * SUR_CRET，SURFACE创建成功，尚未设置数据
     * CAN_START，SURFACE创建成功，播放前的准备成功，可以开始播放
     * SET_DATA_WITH..., 已设置数据，等待SURFACE创建
     * PREPARING_..., 播放数据的初始化
     * PLAYING, 播放中
     * PAUSE, 暂停中
     * COMPLETE, 播放完成
     */
    public enum PlayStateParams {
        IDLE,
        SET_DATA,
        SET_DATA_WITH_START,
        SET_DATA_WITH_PAUSE,
        SET_DATA_WITH_SEEK,
        SET_DATA_WITH_SEEK_PAUSE,
        /**
         * Reached only from IDLE when a surface appears; setDataSource then moves it to CAN_START,
         * and losing the surface returns it to IDLE.
         */
        SUR_CRET,
        /**
         * Surface and data are both present but no player is open; start() opens one.
         */
        CAN_START,
        PREPARING,
        PREPARING_SEEK,
        PREPARING_PAUSE,
        PREPARING_SEEK_PAUSE,
        PLAYING,
        /**
         * The player is paused or not yet started until onSurfaceChanged starts it, even if the
         * new surface size still differs from the video.
         */
        PLAYING_WAIT_FOR_SIZE,
        PAUSE,
        /**
         * start() and pause() ignore this state. It is left through seekTo, stop, setDataSource, a
         * surface loss or an error.
         */
        COMPLETE
    }

    /**------------------------------------------------------------------------*/
    /**---------------以下都是IjkPlayer的播放器运行对应的回调--------------------*/
    /**------------------------------------------------------------------------*/

    /**
     * 用于渲染监听递送
     */
    IRenderView.IRenderCallback renderCallback = new IRenderView.IRenderCallback() {
        // States with data and a queued request open the player. IDLE just becomes SUR_CRET.
        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceCreated: unmatched render callback");
                return;
            }

            // For SET_DATA and for states that already own a player, the target stays CAN_START
            // and release() runs. Example: a surface created during PLAYING discards that player
            // and waits for start().
            PlayStateParams toState = PlayStateParams.CAN_START;
            boolean needTransform = true;
            switch (state) {
                //这里不容易理解，渲染面创建完毕，按道理不应该开始播放，但是用户可能会已经设置了视频资源，而且是已经可以开始播放的
                case IDLE:
                    toState = PlayStateParams.SUR_CRET;
                    needTransform = false;
                    break;
                case SET_DATA:
                    toState = PlayStateParams.CAN_START;
                    break;
                //已设置数据和播放行为，需要打开视频后再进行状态切换
                case SET_DATA_WITH_START:
                    toState = PlayStateParams.PREPARING;
                    break;
                case SET_DATA_WITH_PAUSE:
                    toState = PlayStateParams.PREPARING_PAUSE;
                    break;
                case SET_DATA_WITH_SEEK:
                    toState = PlayStateParams.PREPARING_SEEK;
                    break;
                case SET_DATA_WITH_SEEK_PAUSE:
                    toState = PlayStateParams.PREPARING_SEEK_PAUSE;
                    break;
                default:
                    LogUtil.e("surface create after open video");
                    break;
            }

            // The holder is stored after the before-notification but before openVideo, which
            // requires it.
            notifyBeforeStateChange(toState);
            surfaceHolder = holder;
            if (toState == PlayStateParams.CAN_START) {
                release();
                setState(toState);
            } else {
                if (needTransform) {
                    // If openVideo fails the state is not changed, although listeners already
                    // received beforeStateChange.
                    if (openVideo()) {
                        setState(toState);
                    }
                } else {
                    setState(toState);
                }
            }
        }

        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int w, int h) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceChanged: unmatched render callback");
                return;
            }

            // Recorded for every change so shouldWaitForSize can compare later.
            surfaceWidth = w;
            surfaceHeight = h;
            switch (state) {
                // The player starts without comparing sizes again; any surface change ends the
                // wait.
                case PLAYING_WAIT_FOR_SIZE:
                    notifyBeforeStateChange(PlayStateParams.PLAYING);
                    mediaPlayer.start();
                    setState(PlayStateParams.PLAYING);
                    break;
                default:
                    LogUtil.e("surface changed without in waiting size changed state");
                    break;
            }
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != renderView) {
                LogUtil.e("onSurfaceDestroyed: unmatched render callback");
                return;
            }
            //其实这里不能很确定，surface destroy状态，只是表示surface被destroy，但是安卓系统的设计初始化surface是异步和初始化移除是同步
            //所以不能确定是后台还是销毁
            PlayStateParams toState = null;
            // States without a player keep their state, including any queued request, and wait for
            // the next surface.
            switch (state) {
                case IDLE:
                case SET_DATA:
                case SET_DATA_WITH_START:
                case SET_DATA_WITH_SEEK:
                case SET_DATA_WITH_PAUSE:
                case SET_DATA_WITH_SEEK_PAUSE:
                    break;
                // The surface was the only resource, so the view returns to IDLE.
                case SUR_CRET:
                    toState = PlayStateParams.IDLE;
                    break;
                // A player existed, so it is released and the view keeps only the data. Example:
                // in PLAYING the surface is lost, the state becomes SET_DATA, and the next surface
                // moves it to CAN_START, so start() is needed again.
                default:
                    toState = PlayStateParams.SET_DATA;
                    break;
            }
            if (toState != null) {
                notifyBeforeStateChange(toState);
            }
            // The holder is cleared before release so nothing can rebind the old surface.
            surfaceHolder = null;
            release();
            if (toState != null) {
                setState(toState);
            }

        }
    };

    IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        // Size and sample aspect ratio are read back from the player, not from the callback
        // arguments.
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            setVideoDimensions(mp.getVideoWidth(), mp.getVideoHeight(),
                    mp.getVideoSarNum(), mp.getVideoSarDen());
            // Only PLAYING reacts: if the surface no longer fits, the player pauses until
            // onSurfaceChanged restarts it.
            switch (state) {
                case PLAYING:
                    if (shouldWaitForSize(videoWidth, videoHeight)) {
                        notifyBeforeStateChange(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        setState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
            }
        }
    };

    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        // Width and height come from the player, but the current sample-aspect-ratio fields are
        // kept, since only the size-change callback supplies them.
        @Override
        public void onPrepared(IMediaPlayer mp) {
            setVideoDimensions(mp.getVideoWidth(), mp.getVideoHeight(),
                    videoSarNum, videoSarDen);
            switch (state) {
                // A plain start either plays at once or waits for the surface to fit the video.
                case PREPARING:
                    if (shouldWaitForSize(videoWidth, videoHeight)) {
                        transitionTo(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    } else {
                        notifyBeforeStateChange(PlayStateParams.PLAYING);
                        mediaPlayer.start();
                        setState(PlayStateParams.PLAYING);
                    }
                    break;
                // A pause requested while preparing leaves the player prepared and paused, at its
                // starting point.
                case PREPARING_PAUSE:
                    notifyBeforeStateChange(PlayStateParams.PAUSE);
                    mediaPlayer.pause();
                    setState(PlayStateParams.PAUSE);
                    break;
                // The stored seek target is applied before start; no size wait is checked on this
                // path.
                case PREPARING_SEEK:
                    notifyBeforeStateChange(PlayStateParams.PLAYING);
                    mediaPlayer.seekTo(seekPosition);
                    mediaPlayer.start();
                    setState(PlayStateParams.PLAYING);
                    break;
                // The seek is applied but the player is not started, ending in PAUSE.
                case PREPARING_SEEK_PAUSE:
                    notifyBeforeStateChange(PlayStateParams.PAUSE);
                    mediaPlayer.seekTo(seekPosition);
                    setState(PlayStateParams.PAUSE);
                    break;
                default:
                    LogUtil.e("prepared without in preparing state");
                    break;
            }
        }
    };

    IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        // Only a completion while PLAYING moves to COMPLETE; in PAUSE or PLAYING_WAIT_FOR_SIZE it
        // is only logged.
        @Override
        public void onCompletion(IMediaPlayer mp) {
            switch (state) {
                case PLAYING:
                    transitionTo(PlayStateParams.COMPLETE);
                    break;
                default:
                    LogUtil.e("complete without playing state");
                    break;
            }
        }
    };

    IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        // The external listener sees the event first. The method returns true whatever that
        // listener returns.
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (externalInfoListener != null) {
                externalInfoListener.onInfo(mp, what, extra);
            }
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    LogUtil.d("MEDIA_INFO_VIDEO_RENDERING_START:");
                    break;
                // Buffering start and end set the flag that isBuffering reports and forward the
                // event to every state listener.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    LogUtil.d("MEDIA_INFO_BUFFERING_START:");
                    buffering = true;
                    for (VideoStateListener listener : stateListeners) {
                        listener.onBufferingStart();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    LogUtil.d("MEDIA_INFO_BUFFERING_END:");
                    buffering = false;
                    for (VideoStateListener listener : stateListeners) {
                        listener.onBufferingEnd();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    LogUtil.d("MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    LogUtil.d("MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    LogUtil.d("MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    LogUtil.d("MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    LogUtil.d("MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    LogUtil.d("MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                // The rotation is stored for future renderers and pushed to the current one.
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    videoRotation = extra;
                    LogUtil.d("MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null) {
                        renderView.setVideoRotation(extra);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    LogUtil.d("MEDIA_INFO_AUDIO_RENDERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    LogUtil.d("MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
            }
            return true;
        }
    };

    IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        // Listeners hear the error first, while state still shows where it happened.
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            for (VideoStateListener listener : stateListeners) {
                listener.onError(what, extra);
            }
            switch (state) {
                // In states without an opened player, including CAN_START when openVideo's
                // setDataSource fails, the player is released and the state kept.
                case IDLE:
                case CAN_START:
                case SUR_CRET:
                case SET_DATA:
                case SET_DATA_WITH_START:
                case SET_DATA_WITH_PAUSE:
                case SET_DATA_WITH_SEEK:
                case SET_DATA_WITH_SEEK_PAUSE:
                    release();
                    break;
                // Any state with an opened player is torn down to CAN_START, so start() can try
                // again.
                default:
                    notifyBeforeStateChange(PlayStateParams.CAN_START);
                    release();
                    setState(PlayStateParams.CAN_START);
                    break;
            }
            return true;
        }
    };

    IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        // Stored as reported; getBufferPercentage reads it.
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        // After a seek in PLAYING, and also after a seek from COMPLETE which has already set
        // PLAYING, the size is checked again. The player may pause until the surface fits; seeks
        // in PAUSE only log.
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            switch (state) {
                case PLAYING:
                    if (shouldWaitForSize(videoWidth, videoHeight)) {
                        notifyBeforeStateChange(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                        mediaPlayer.pause();
                        setState(PlayStateParams.PLAYING_WAIT_FOR_SIZE);
                    }
                    break;
                default:
                    LogUtil.e("seek complete without in seeking state");
                    break;
            }
        }
    };

    /**
     * 设置播放器渲染的内容，即SurfaceHolder
     * 判断了一下渲染器和播放器进行桥接
     */
    private void bindSurface(IMediaPlayer mp, IRenderView.ISurfaceHolder surfaceHolder) {
        if (mp == null) {
            return;
        }
        if (surfaceHolder == null) {
            mp.setDisplay(null);
        } else {
            mp.setSurface(surfaceHolder.openSurface());
        }
    }

    /**
     * 判断是否需要等到宽高调整完成
     */
    private boolean shouldWaitForSize(int videoWidth, int videoHeight) {
        if (renderView == null) {
            return true;
        }

        if (!renderView.shouldWaitForResize()) {
            return false;
        }

        // 渲染面已经是视频的尺寸，无需等待
        if (videoWidth == surfaceWidth && videoHeight == surfaceHeight) {
            return false;
        }

        return true;
    }

    /**
     * 设置并填入相关的参数
     */
    void setVideoDimensions(int width, int height, int sarNum, int sarDen) {
        // The fields are always overwritten, even with zeros. The renderer is updated only when
        // both sides are non-zero, and the sample aspect ratio is pushed with it even if it is
        // zero.
        videoWidth = width;
        videoHeight = height;
        videoSarNum = sarNum;
        videoSarDen = sarDen;
        if (videoWidth != 0 && videoHeight != 0) {
            if (renderView != null) {
                renderView.setVideoSize(videoWidth, videoHeight);
                renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            }
        }
    }

    /**
     * 获取是不是在播放器状态
     */
    boolean isInPlaybackState() {
        // The PREPARING states are excluded, so getDuration returns -1 and getCurrentPosition
        // returns 0 until onPrepared has moved the state on.
        return (mediaPlayer != null
                && (state == PlayStateParams.PLAYING || state == PlayStateParams.PAUSE
                || state == PlayStateParams.PLAYING_WAIT_FOR_SIZE || state == PlayStateParams.COMPLETE));
    }

    /**
     * 打开视频并配置相关参数
     */
    private boolean openVideo() {

        // Both the Uri and a surface are preconditions; a false return leaves the current player
        // and state untouched.
        if (videoUri == null || surfaceHolder == null) {
            // not ready for playback just yet, will try again later
            return false;
        }

        // Any earlier player is released first, so only one player ever holds the listeners below.
        release();
        if (!config.muteEnabled)
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer = createMediaPlayer();  //get player type from config.
        // All listeners are attached before setDataSource and prepareAsync, so no prepared, size
        // or error event can arrive unhandled.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        bufferPercentage = 0;

        String scheme = videoUri.getScheme();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("file"))) {
                FileMediaDataSource dataSource = new FileMediaDataSource(new File(videoUri.toString().replace("file://", "")));
                mediaPlayer.setDataSource(dataSource);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mediaPlayer.setDataSource(appContext, videoUri, null);
            } else {
                mediaPlayer.setDataSource(videoUri.toString());
            }

            // The surface is bound after the data source and before prepareAsync. A true return
            // only means preparation has begun; the result arrives through preparedListener or
            // errorListener.
            bindSurface(mediaPlayer, surfaceHolder);
            if (!config.muteEnabled)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();

            requestLayout();
            invalidate();
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            LogUtil.e("Unable to open content: " + videoUri, ex);
        }
        // Only IOException and IllegalArgumentException are caught. The failure is reported as
        // MEDIA_ERROR_UNKNOWN through errorListener, which notifies listeners and releases the new
        // player; other exceptions propagate to the caller.
        errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        return false;
    }

    /**
     * 根据配置创建mediaPlayer对象
     */
    private IMediaPlayer createMediaPlayer() {
        IMediaPlayer mediaPlayer = null;
        switch (config.playerType) {
            case IJK_PLAYER:
                // Native libraries are loaded through ReLinker with the view's context instead of
                // the default loader.
                IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer(new IjkLibLoader() {
                    @Override
                    public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
                        ReLinker.loadLibrary(getContext(), libName);
                    }
                });
                mediaPlayer = ijkMediaPlayer;
                IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
                // The options are set right after creation, before openVideo sets the data source.
                // The rotate and resolution-change flags matter only with hardware decoding.
                if (config.decodeType == DecodeType.HARDWARE) {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
                    if (config.mediaCodecAutoRotate) {
                        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
                    } else {
                        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
                    }
                    if (config.mediaCodecResolutionChange) {
                        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
                    } else {
                        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
                    }
                } else {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
                }
                if (config.openSLES) {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
                } else {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
                }
                // With muteEnabled the ijk player starts at zero volume.
                if (config.muteEnabled) {
                    ijkMediaPlayer.setVolume(0.0f, 0.0f);
                }
                // These three options are applied to every ijk player whatever the config says.
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", config.overlayFormat);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
                break;

            // The Android player receives none of the decoder, OpenSL, overlay or volume settings
            // above.
            case ANDROID_PLAYER:
                mediaPlayer = new AndroidMediaPlayer();
                break;

            default:
                break;
        }
        // The texture wrapper is applied after either player type is built, so it wraps whichever
        // one the switch created.
        if (config.textureMediaPlayer) {
            mediaPlayer = new TextureMediaPlayer(mediaPlayer);
        }
        return mediaPlayer;
    }

}
