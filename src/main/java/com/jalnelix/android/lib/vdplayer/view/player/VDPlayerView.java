/*
 * Stacks a video view under a swappable control panel inside a FrameLayout, and passes
 * IVideoPlayer calls on to the video view while keeping an error flag and the panel's placeholder
 * image in step. All constructors go through init, which reads the aspect ratio attribute, builds
 * the video view, registers the internal state listener, adds the default panel and then binds the
 * default logic controller, so the panel exists before any controller binds. setDataSource, start,
 * pause and stop each act on both the video view and the panel. onMeasure resizes the view to the
 * set aspect ratio when that ratio is positive.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.IVideoPlayer;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;
import com.jalnelix.android.lib.vdplayer.view.DefaultMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.EmptyMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

/**
 * PlayerView is a video player view with playing logic.
 */
public class VDPlayerView extends FrameLayout implements IVideoPlayer {

    private static final String TAG = "VDPlayerView";

    // Measure param : the aspect ratio of view set by user.
    private float viewAspectRatio = -1;

    // The video view that displays video.
    private VDVideoView videoView;

    // The panel with control view
    private IMediaPanel mediaPanel;

    // The logic controller to handle playing event.
    private PlayLogicController logicController;

    /**
     * Field initializers run after the FrameLayout super constructor, so getContext() already
     * returns the context here; init binds this controller as the first one.
     */
    private DefaultPlayLogicController defaultPlayLogicController = new DefaultPlayLogicController(getContext());

    // Used to mark error situation.
    private boolean hasError;

    // Listen to player state to keep the error flag up to date.
    private VDVideoView.OnStateListener videoStateListener = new VDVideoView.OnStateListener() {

        @Override
        public void beforeStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {

        }

        @Override
        public void onStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {

            // A move to IDLE, SET_DATA, CAN_START or SUR_CRET leaves the flag as it is, and any
            // other new state clears it. So an error reported before the video reaches one of the
            // other states still blocks start(false).
            switch (newState) {
                case IDLE:
                case SET_DATA:
                case CAN_START:
                case SUR_CRET:
                    break;

                default:
                    hasError = false;
                    break;
            }
        }

        @Override
        public void onError(int what, int extra) {
            // Once set, start(false) refuses to play until a state change clears the flag,
            // setDataSource loads a different URI, or start(true) is called.
            hasError = true;
        }

        @Override
        public void onBufferingStart() {

        }

        @Override
        public void onBufferingEnd() {

        }
    };

    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; read through
     * attachedToWindow().
     */
    private boolean attachedToWindow = false;

    // Default style resource passed to the four-argument constructor, read in init().
    private int defStyleRes;

    public VDPlayerView(Context context) {
        super(context);
        init(context, null, 0, null);
    }

    public VDPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    public VDPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    public VDPlayerView(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Stored before init because init passes it to obtainStyledAttributes; the other
        // constructors leave it at 0.
        this.defStyleRes = defStyleRes;
        init(context, attrs, defStyleAttr, null);
    }

    /**
     * Programmatic constructor: no XML attributes, so the aspect ratio keeps its default and the
     * video view is built from config.
     */
    public VDPlayerView(Context context, VDVideoView.Config config) {
        super(context);
        init(context, null, 0, config);
    }

    @Override
    public void setIgnoreDestroy(boolean ignoreDestroy) {
        if (videoView != null)
            videoView.setIgnoreDestroy(ignoreDestroy);
    }

    public void setLogicController(PlayLogicController logicController) {
        // Unbinds the previous controller first so only one controller is bound at a time. The
        // argument must not be null, because bind is called on it unconditionally.
        if (this.logicController != null) {
            this.logicController.unBind(this);
        }

        this.logicController = logicController;
        this.logicController.bind(this);
    }

    public PlayLogicController getCurrentLogicController() {
        return logicController;
    }

    public DefaultPlayLogicController getDefaultLogicController() {
        return defaultPlayLogicController;
    }

    public float getViewAspectRatio() {
        return viewAspectRatio;
    }

    public void setViewAspectRatio(float viewAspectRatio) {
        // Re-layout only on a real change; a ratio of zero or below turns the ratio sizing in
        // onMeasure off.
        if (viewAspectRatio != this.viewAspectRatio) {
            this.viewAspectRatio = viewAspectRatio;
            requestLayout();
        }
    }

    public Uri getVideoUri() {
        return videoView.getVideoUri();
    }

    public boolean isHasError() {
        return hasError;
    }

    public void updateVideoSize(int width, int height) {
        videoView.updateVideoSize(width, height);
    }

    public void disableFocusable() {
        videoView.setFocusable(false);
    }

    public void enableFocusable() {
        videoView.setFocusable(true);
    }

    /**
     * Return panel that is about to handle user touch action.
     */
    public IMediaPanel getMediaPanel() {
        return mediaPanel;
    }

    /**
     * Set media panel to handle user touch action.
     *
     * @param mediaPanel The panel.
     */
    public void setMediaPanel(IMediaPanel mediaPanel) {

        // A null panel is replaced by an empty one, so the mediaPanel field is never null after
        // init.
        if (mediaPanel == null) {
            mediaPanel = new EmptyMediaPanel(getContext());
        }

        // There is no old panel on the first call from init. Otherwise the old panel is detached
        // and its view removed before the new one is added.
        if (this.mediaPanel != null) {
            this.mediaPanel.setPlayerView(null);
            // Remove old view.
            removeView(this.mediaPanel.getControllerView());

            // Carries the old panel's placeholder image URI over to the new panel.
            mediaPanel.setPlaceholderImage(this.mediaPanel.getPlaceholderImageUri());
        }

        this.mediaPanel = mediaPanel;

        // The controller view is added only if it exists and has no parent, since adding a view
        // that already has a parent throws. As a later child it draws above the video view.
        if (mediaPanel.getControllerView() != null && mediaPanel.getControllerView().getParent() == null) {

            addView(mediaPanel.getControllerView(),
                    new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
        }

        mediaPanel.setPlayerView(this);
    }

    public VDVideoView.PlayStateParams getState() {
        // Reports IDLE while there is no video view instead of throwing.
        return videoView == null ? VDVideoView.PlayStateParams.IDLE : videoView.getState();
    }

    public void addStateListener(VDVideoView.OnStateListener onStateListener) {
        videoView.addStateListener(onStateListener);
    }

    public void removeStateListener(VDVideoView.OnStateListener onStateListener) {
        videoView.removeStateListener(onStateListener);
    }

    public void addOnSeekListener(VDVideoView.OnSeekListener onSeekListener) {
        videoView.addOnSeekListener(onSeekListener);
    }

    public void removeOnSeekListener(VDVideoView.OnSeekListener onSeekListener) {
        videoView.removeOnSeekListener(onSeekListener);
    }

    public void addOnDataSourceChangeListener(VDVideoView.OnDataSourceChangeListener onDataSourceChangeListener) {
        videoView.addOnDataSourceChangeListener(onDataSourceChangeListener);
    }

    public void removeOnDataSourceChangeListener(VDVideoView.OnDataSourceChangeListener onDataSourceChangeListener) {
        videoView.removeOnDataSourceChangeListener(onDataSourceChangeListener);
    }

    public void setVideoBackground(Drawable drawable) {
        videoView.setBackground(drawable);
    }

    @Override
    public void setDataSource(Uri videoUri) {
        setDataSource(videoUri, null);
    }

    /**
     * 外部调用， 设置播放视频数据源。
     *
     * @param videoUri      视频地址
     * @param placeholderUri 占位图地址
     */
    public void setDataSource(Uri videoUri, Uri placeholderUri) {
        // -1 is passed as the default duration when the caller gives none.
        this.setDataSource(videoUri, placeholderUri, -1);
    }

    /**
     * 外部调用， 设置播放视频数据源。
     *
     * @param videoUri      视频地址
     * @param placeholderUri 占位图地址
     */
    public void setDataSource(Uri videoUri, Uri placeholderUri, long defaultDuration) {
        // Placeholder and default duration reach the panel even when the URI below is unchanged.
        mediaPanel.setPlaceholderImage(placeholderUri);
        mediaPanel.setDefaultDuration(defaultDuration);

        // The same non-null URI returns early, keeping playback and the error flag as they are. A
        // null URI always continues, stopping playback and setting a null source.
        if (videoUri != null && videoUri.equals(videoView.getVideoUri())) {

            // Will not change anything of last playing.
            return;
        }

        // Prepare for new task.
        hasError = false;
        videoView.stop();
        videoView.setDataSource(videoUri);
    }

    @Override
    public void start() {
        // The no-argument start passes true, so an earlier error does not block it.
        start(true);
    }

    public void start(boolean skipError) {
        if (DebugConfig.isDebug()) {
            Log.i(TAG, " start");
        }

        // Refuses when an error is pending and skipError is false, or when no source is set.
        if ((hasError && !skipError) || videoView.getVideoUri() == null) {
            return;
        }

        hasError = false;
        videoView.start();

        // The placeholder is hidden only after the video view has been told to start.
        mediaPanel.hidePlaceholderImage();
    }

    @Override
    public void pause() {
        // A plain pause keeps the current frame and shows no placeholder.
        pause(false);
    }

    public void pause(boolean hasPlaceHolder) {
        videoView.pause();
        if (hasPlaceHolder) {
            mediaPanel.showPlaceholderImage();
        }
    }

    public boolean attachedToWindow() {
        return attachedToWindow;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // In debug setups, prints a stack trace showing which caller detached the view.
        if (DebugConfig.needOpenStack()) {
            new Exception().printStackTrace();
        }
        attachedToWindow = false;
    }

    @Override
    public void stop() {
        videoView.stop();
        // Unlike pause(), stop always brings the placeholder back.
        mediaPanel.showPlaceholderImage();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(long msec) {
        videoView.seekTo(msec);
    }

    @Override
    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }

    @Override
    public boolean isStarted() {
        return videoView.isStarted();
    }

    @Override
    public boolean isPreparing() {
        return videoView.isPreparing();
    }

    @Override
    public boolean isAfterPrepared() {
        return videoView.isAfterPrepared();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return videoView.isPaused();
    }

    @Override
    public boolean isBuffering() {
        return videoView.isBuffering();
    }

    @Override
    public boolean isComplete() {
        return videoView.isComplete();
    }

    @Override
    public boolean isStopped() {
        return videoView.isStopped();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean isLooping() {
        return videoView.isLooping();
    }

    @Override
    public void setLooping(boolean looping) {
        videoView.setLooping(looping);
    }

    @Override
    public void setSpeed(float speed) {
        // Unlike most delegating methods here, this one checks for a missing video view.
        if (videoView != null) {
            videoView.setSpeed(speed);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no ratio set, the size from the FrameLayout's normal measure stands.
        if (viewAspectRatio <= 0) {

            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measuredWidth;
        int measuredHeight;
        // Width comes from height only when the height is exact and the width is not. Example:
        // height EXACTLY 300, width AT_MOST, ratio 16/9, so width = (int) 533.33 = 533.
        if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {

            // The height is clear, but width is not clear, then calculate width using given aspect ratio.
            measuredWidth = (int) (getMeasuredHeight() * viewAspectRatio);
            measuredHeight = getMeasuredHeight();

        } else {

            // Under other situation, the width is clear,
            // so calculate height using given aspect ratio.
            measuredWidth = getMeasuredWidth();
            // Used whenever the first case fails, even when both specs are EXACTLY, so the ratio
            // overrides an exact height. Example: width 1080, ratio 16/9, so height = (int) 607.5
            // = 607.
            measuredHeight = (int) (measuredWidth / viewAspectRatio);
        }

        // Measures again with exact specs so the children get the adjusted size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    // ****************************************************************
    // Private methods.
    //

    private void init(Context context, AttributeSet attrs, int defStyleAttr, VDVideoView.Config config) {

        // Get view param.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.VDPlayerView, defStyleAttr, defStyleRes);
        // Falls back to the current value (-1) when the attribute is absent.
        viewAspectRatio = array.getFloat(R.styleable.VDPlayerView_vdp_player_view_ratio_aspect, viewAspectRatio);
        // The TypedArray has to be recycled after use.
        array.recycle();

        // Add video view.
        if (config == null)
            videoView = new VDVideoView(context, attrs, defStyleAttr);
        else
            videoView = new VDVideoView(context, config);
        videoView.setBackgroundColor(Color.BLACK);
        // Registered before playback can begin, so hasError tracks every state change and error.
        videoView.addStateListener(videoStateListener);
        // Added before the panel, so the video view is the bottom layer.
        addView(videoView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Add default media panel.
        setMediaPanel(new DefaultMediaPanel(context));

        // Add default logic controller.
        setLogicController(defaultPlayLogicController);
    }
}
