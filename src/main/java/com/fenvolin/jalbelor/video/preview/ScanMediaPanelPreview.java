/*
 * Video control overlay drawn on top of a VDPlayerView. It mirrors the player's state in
 * play/pause, loading, error and completion views, a seek bar and time labels, and turns touch
 * gestures into seeking, volume changes and window-brightness changes. Player state changes,
 * seek-bar moves and a once-per-second progress task all lead into refreshState, which redraws the
 * controls. While playback runs, the controls fade out through one shared alpha animator after a
 * delay, and a tap fades them back in. A local broadcast that carries this panel's random uuid can
 * mark playback complete. The full-screen button hands the position, uri, share fields and uuid to
 * another page.
 */
package com.fenvolin.jalbelor.video.preview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.fenvolin.android.lib.wdutils.WDLocalBroadcastUitl;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.player.MediaPanel;
import com.fenvolin.jalbelor.video.player.ViewRect;
import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.IVideoPlayer;
import com.jalnelix.android.lib.vdplayer.view.LoadingDrawable;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;
import com.qualator.framework.Framework;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The click handlers that drive playback return early while videoView or playerView is null. A
 * player is normally attached through setPlayerView, which also subscribes to its state changes.
 */
public class ScanMediaPanelPreview extends FrameLayout implements IMediaPanel {

    /**
     * Playback commands go through this interface. setPlayerView points it at the same object as
     * playerView, while setPlayer can point it at a separate VDVideoView.
     */
    private IVideoPlayer videoView;

    private ImageView playImage;
    private View bottomLayout;
    private TextView positionText;
    private TextView durationText;
    private View fullPlayButton;
    private SeekBar progressSeekBar;
    private ProgressBar progressBar;
    private ImageView loadingImage;
    private View errorLayout;
    private View retryView;
    private View completeLayout;
    private View replayView;
    private View rootView;

    /**
     * -1 means no horizontal-scroll seek is pending. seekByScroll clamps the value to 0..duration,
     * and the touch listener sets it back to -1 once it has been applied.
     */
    private long pendingSeek = -1;//与seekTo不同的地方，需要在ACTION_UP时进行seek

    /**
     * Spinner rotation, built once in setupListeners and started or cleared by showLoading and
     * hideLoading.
     */
    private Animation loadingAnimation;

    private MediaPanel.ShareListener shareListener;
    private VDPlayerView playerView;
    private Uri placeholderUri;
    /**
     * One animator is shared by hideControls, showControls and showControlsTemporarily. Each of
     * them cancels it and restarts it from the play button's current alpha, so a new fade begins
     * where the last one stopped.
     */
    private ValueAnimator fadeAnimator;

    private View.OnClickListener playClickListener;
    private GestureDetector.SimpleOnGestureListener gestureCallback;

    private View touchInfoLayout;
    private TextView seekText;
    private TextView volumeText;
    private TextView brightnessText;
    private AudioManager audioManager;
    /**
     * Maximum STREAM_MUSIC volume, read once in init. adjustVolume scales by it, and setVolumeInfo
     * divides by it.
     */
    private int maxVolume;
    /**
     * -1 means no volume drag is in progress. adjustVolume captures the stream volume at the first
     * vertical move, and ACTION_UP resets the field, so each drag is measured from where it began.
     */
    private int startVolume = -1;
    /**
     * Same sentinel scheme as startVolume, but for the window brightness captured by
     * adjustBrightness.
     */
    private float startBrightness = -1;
    private GestureDetector gestureDetector;
    /**
     * Defaults to false. While it is false, scroll and double-tap gestures fall through to the
     * default SimpleOnGestureListener handling.
     */
    private boolean gestureEnabled;

    boolean initialized = false;
    /**
     * Holds one ViewRect for each time label and for the full-screen button. It is filled once, on
     * the first global layout pass, and each view is wrapped only if it is not already a key.
     */
    private HashMap<View, ViewRect> viewWrappers = new HashMap<View, ViewRect>();

    /** 当前控件是否可见*/
    private boolean controlsVisible = true;
    /** 各种状态下，是否要强制显示控件*/
    private boolean keepControlsShown = shouldKeepControls();

    private String shareTitle;
    private String shareContent;
    private String shareImage;
    private String shareUrl;
    /**
     * Random per instance, set in init. The receiver matches it against the broadcast "uuid"
     * extra, and it is sent as video_uuid to the full-screen page.
     */
    private String uuid;
    /**
     * Layout used by the default inflateLayout.
     */
    private int layoutRes = R.layout.scan_media_panel_layout;
    /**
     * Empty until setFromPage is called; sent to the full-screen page as video_source.
     */
    private String fromPage = "";

    /**
     * Created on the first attach and reused afterwards. It is registered on every attach and
     * unregistered on every detach.
     */
    private PlayerUpdateReceiver receiver;

    /**
     * All three constructors end in init(), so the layout, child views and listeners exist as soon
     * as the panel is constructed, before any setter runs.
     */
    public ScanMediaPanelPreview(Context context) {
        super(context);
        init();
    }

    public ScanMediaPanelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanMediaPanelPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 设置来源页面
     */
    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Every reported error shows the error layout; the message and the throwable are not used.
     */
    @Override
    public void error(String s, Throwable throwable) {
        showError();
    }

    @Override
    public void setPlayerView(VDPlayerView playerView) {
        // 旧的player不为空，先移除
        if (this.playerView != null) {
            this.playerView.removeStateListener(stateListener);
        }
        // 赋值
        this.playerView = playerView;
        // videoView is overwritten as well, which replaces any VDVideoView given earlier through
        // setPlayer. Passing null clears both fields and skips the refresh.
        this.videoView = playerView;
        // 如果替换player，添加当前状态监听，并重新刷新播放状态
        if (this.playerView != null) {
            this.playerView.addStateListener(stateListener);
            // Brings the controls in line with the new player's current state straight away,
            // instead of waiting for its next state change.
            refreshState();
        }
    }

    @Override
    public VDPlayerView getPlayerView() {
        return playerView;
    }

    /**
     * The panel itself serves as the controller view.
     */
    @Override
    public View getControllerView() {
        return this;
    }

    public void setShareListener(MediaPanel.ShareListener listener) {
        shareListener = listener;
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        placeholderUri = uri;
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderUri;
    }

    @Override
    public void showPlaceholderImage() {
        // do nothing
    }

    @Override
    public void hidePlaceholderImage() {
        // do nothing
    }

    @Override
    public void setDefaultDuration(long duration) {
        // do nothing
    }

    /** override this to inflate another layout file */
    protected void inflateLayout() {
        inflate(getContext(), layoutRes, this);
    }

    /**
     * 判断当前mediaPanel是否播放过，如果播放过则为true，反之为false
     */
    boolean hasActivePlayback() {
        return playerView.isPlaying() || playerView.isPaused() || playerView.isComplete();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for the player-update action that PlayerUpdateReceiver filters on. The filter is
        // rebuilt on each attach, but the receiver object is created only once.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE");
        if (receiver == null) {
            receiver = new PlayerUpdateReceiver();
        }
        WDLocalBroadcastUitl.registerReceiver(getContext(), receiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow, so the panel gets no broadcasts while
        // it is detached.
        WDLocalBroadcastUitl.unregisterReceiver(getContext(), receiver);
    }

    /**
     * The order matters: the layout is inflated before findViews, and findViews runs before
     * setupListeners, which uses those views. The uuid is set first so it exists before any
     * broadcast can arrive.
     */
    protected void init() {
        this.uuid = UUID.randomUUID().toString();

        inflateLayout();
        findViews();
        setupListeners();
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
        // Being clickable makes onTouchEvent consume ACTION_DOWN even though touchListener returns
        // false. That keeps later MOVE and UP events reaching touchListener and the gesture
        // detector.
        setClickable(true);
        setOnTouchListener(touchListener);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    protected void findViews() {
        rootView = findViewById(R.id.root);
        playImage = (ImageView) findViewById(R.id.image_play);
        bottomLayout = findViewById(R.id.layout_bottom);
        positionText = (TextView) findViewById(R.id.text_play_position);
        durationText = (TextView) findViewById(R.id.text_play_duration);
        fullPlayButton = findViewById(R.id.image_full);
        progressSeekBar = (SeekBar) findViewById(R.id.vd_play_seek_bar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingImage = (ImageView) findViewById(R.id.image_loading);
        errorLayout = findViewById(R.id.layout_play_error);
        retryView = findViewById(R.id.view_retry);
        completeLayout = findViewById(R.id.layout_play_complete);
        replayView = findViewById(R.id.view_replay);

        touchInfoLayout = findViewById(R.id.layout_touch);
        seekText = (TextView) findViewById(R.id.text_seek);
        volumeText = (TextView) findViewById(R.id.text_volume);
        brightnessText = (TextView) findViewById(R.id.text_brightness);
    }

    protected void setupListeners() {
        // Runs on the first global layout pass and wraps the two time labels and the full-screen
        // button in ViewRect objects. It then removes itself, so the wrapping happens once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewWrappers.get(positionText) == null) {
                    ViewRect viewRect = new ViewRect(positionText);
                    viewWrappers.put(positionText, viewRect);
                }
                if (viewWrappers.get(durationText) == null) {
                    ViewRect viewRect = new ViewRect(durationText);
                    viewWrappers.put(durationText, viewRect);
                }
                if (viewWrappers.get(fullPlayButton) == null) {
                    ViewRect viewRect = new ViewRect(fullPlayButton);
                    viewWrappers.put(fullPlayButton, viewRect);
                }

                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // INVISIBLE rather than GONE, so the bottom bar keeps its space in the layout.
        bottomLayout.setVisibility(INVISIBLE);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView == null) {
                    return;
                }
                if (videoView == null) {
                    return;
                }

                // Before the first start, the play button and bottom bar are made fully
                // transparent and forced display is dropped, so the controls stay hidden as
                // playback begins.
                if (!playerView.isStarted()) {
                    playImage.setAlpha(0);
                    bottomLayout.setAlpha(0);
                    keepControlsShown = false;
                }

                // A started, unpaused player is paused. Any other state (not started, paused or
                // complete) calls start.
                if (playerView.isStarted() && !playerView.isPaused()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }

                // The external listener is notified after the toggle has been issued.
                if (playClickListener != null) {
                    playClickListener.onClick(v);
                }
            }
        });

        fullPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) {
                    return;
                }
                // Pausing first means the position captured below is the point where the
                // full-screen page should resume.
                videoView.pause();
                Bundle bundle = new Bundle();
                bundle.putLong("video_position", getPlayerView().getCurrentPosition());
                bundle.putParcelable("video_uri", getPlayerView().getVideoUri());
                bundle.putString("video_share_title", shareTitle);
                bundle.putString("video_share_content", shareContent);
                bundle.putString("video_share_image", shareImage);
                bundle.putString("video_share_url", shareUrl);
                bundle.putString("video_uuid", uuid);
                bundle.putString("video_source", fromPage);

                // The service is looked up by name on each click and opens the full-screen page
                // with the bundle built above.
                IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
                boostbusService.openPage(getContext(), "VideoFullPlayPage", bundle);
            }
        });

        // Rotates around the image's centre, one turn every 2.2 seconds, repeating without end at
        // constant speed.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(2200);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.setPivotY(0.5f);
        loadingImage.setPivotX(0.5f);

        // White spinner drawable with a 1dp stroke. hideLoading starts it at alpha 0, so it
        // appears only while the player is preparing or buffering.
        loadingImage.setImageDrawable(new LoadingDrawable(Color.WHITE, dpToPx(1)));
        hideLoading();

        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // When the finger lifts or the gesture is cancelled, forced display is released
                // and the usual 3-second hide is scheduled again.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // 滑动完成之后，总控制时间改回3秒
                    keepControlsShown = false;
                    removeCallbacks(hideControlsTask);
                    postDelayed(hideControlsTask, 3000);
                } else {
                    // Down and move events cancel any pending hide and pin the controls as shown,
                    // so they do not fade out in the middle of a drag.
                    removeCallbacks(hideControlsTask);
                    keepControlsShown = true;
                }
                // Returning false lets the SeekBar still handle the event and move its thumb.
                return false;
            }
        });
        // Stays disabled until onStateChange sees a player that is playing, paused or complete.
        progressSeekBar.setEnabled(false);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom retry listener replaces the default behaviour of clearing the overlays
                // and restarting.
                if (retryClickListener != null) {
                    retryClickListener.onClick(v);
                } else {
                    if (videoView == null) {
                        return;
                    }
                    showNormalState();
                    videoView.start();
                }
            }
        });
        replayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) {
                    return;
                }
                // Overlays are cleared, playback starts, and then it is rewound to the beginning.
                showNormalState();
                videoView.start();
                videoView.seekTo(0);
            }
        });

        // 300 ms fade; the start and end values are set anew by each show or hide call.
        fadeAnimator = new ValueAnimator();
        fadeAnimator.setDuration(300);
        fadeAnimator.addUpdateListener(alphaUpdateListener);
    }

    /**
     * Sets only videoView. playerView and the state listener are unchanged, and a later
     * setPlayerView overwrites this value.
     */
    public void setPlayer(VDVideoView video) {
        videoView = video;
    }

    public void setPlayerStateListener(MediaPanel.PlayerStateListener listener) {
        playerStateListener = listener;
    }


    /**
     * Applied on every animator frame. Subclasses can override it to fade further views.
     */
    protected void setControlsAlpha(float alpha) {
        bottomLayout.setAlpha(alpha);
        playImage.setAlpha(alpha);
    }

    /**
     * Acts only on broadcasts whose non-empty uuid equals this panel's uuid and whose complete
     * flag is true. It then stops the player and shows the completion layout.
     */
    private class PlayerUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE".equals(intent.getAction())) {
                String uuid = intent.getStringExtra("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    if (uuid.equals(getUuid())) {
                        boolean isComplete = intent.getBooleanExtra("complete", false);
                        if (isComplete) {
                            playerView.stop();
                            showPlaceholderImage();
                            showComplete();
                        }
                    }
                }
            }
        }
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel for positive values: 1dp at density 2.75 gives 2.75 + 0.5 =
        // 3.25, which becomes 3.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Hides the play button, spinner, bottom bar and thin progress bar behind the error layout.
     * showNormalState undoes this.
     */
    public void showError() {
        playImage.setVisibility(GONE);
        loadingImage.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        errorLayout.setVisibility(VISIBLE);
    }

    protected void showComplete() {
        playImage.setVisibility(GONE);
        loadingImage.setVisibility(GONE);
        bottomLayout.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        completeLayout.setVisibility(VISIBLE);
    }

    /**
     * Clears the error and completion overlays and brings back the play button, spinner view and
     * progress bar. The spinner's alpha still decides whether it can be seen.
     */
    private void showNormalState() {
        errorLayout.setVisibility(GONE);
        completeLayout.setVisibility(GONE);
        playImage.setVisibility(VISIBLE);
        loadingImage.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * The spinner is shown and hidden through its alpha, not its visibility, so it keeps its place
     * in the layout.
     */
    private void showLoading() {
        loadingImage.startAnimation(loadingAnimation);
        loadingImage.setAlpha(1);
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        loadingImage.setAlpha(0);
    }

    private MediaPanel.PlayerStateListener playerStateListener;

    /**
     * Steps in order: pick the completion or normal overlay, set the spinner, set the play-button
     * state and listener callback, then update progress and schedule the next tick. Every state
     * change, seek-bar change and progress tick comes through here.
     */
    private void refreshState() {
        if (playerView == null) {
            return;
        }
        if (playerView.isComplete()) {
            if (playerStateListener != null) {
                playerStateListener.onComplete();
            }
            showComplete();
        } else if (playerView.isStarted()) {
            if (playerStateListener != null) {
                playerStateListener.onStart();
            }
            showNormalState();
        }
        // This is independent of the branch above, so a preparing player shows the spinner
        // whichever overlay was chosen.
        if (playerView.isPreparing()) {
            showLoading();
        } else {
            hideLoading();
        }

        // Playing means started, not paused and not complete. Any other state deselects the play
        // image and fades the controls in with no auto-hide timer.
        if (playerView.isStarted() && !playerView.isPaused() && !playerView.isComplete()) {
            playImage.setSelected(true);
            if (playerStateListener != null) {
                playerStateListener.onPlaying();
            }
        } else {
            playImage.setSelected(false);
            showControls();
            if (playerStateListener != null) {
                playerStateListener.onPause();
            }
        }
        long position = playerView.getCurrentPosition();
        updateProgress(position);
        if (playerView.isPlaying()) {
            hidePlaceholderImage();
            removeCallbacks(updateProgressTask);
            // Lines the next tick up with the next whole second: at position 4300 the delay is
            // 1000 - 300 = 700 ms. Each tick re-posts itself through refreshState until the player
            // stops playing.
            postDelayed(updateProgressTask, 1000 - position % 1000);
        } else if (playerView.isStarted()) {
        }
        // The player's buffer percentage is shown as secondary progress on both bars.
        progressSeekBar.setSecondaryProgress(playerView.getBufferPercentage());
        progressBar.setSecondaryProgress(playerView.getBufferPercentage());
    }

    private void updateProgress(long position) {
        long duration = playerView.getDuration();
        durationText.setText(formatTime(duration));

        // While the user drags, the bars are left alone so the thumb is not pulled back. The
        // position label follows the thumb instead: 25 of a 240000 ms duration gives 60000 ms,
        // shown as "01:00".
        if (!seeking) {
            positionText.setText(formatTime(position));
            // Percent of the duration; at 4000 ms of 60000 ms this gives (4000 * 100) / 60000 = 6.
            // A duration of zero or less shows 0.
            int progress = duration <= 0 ? 0
                    : (int) (position * 100 / duration);
            progressSeekBar.setProgress(progress);
            progressBar.setProgress(progress);
        } else {
            positionText.setText(formatTime(seekProgress * duration / 100));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the controls are hidden, the panel takes every touch away from its children, so a
        // tap reveals the controls instead of pressing an invisible button.
        return !controlsVisible;
    }

    // 总操作按钮是否要持续显示
    protected boolean shouldKeepControls() {
        // Read once, by the field initializer for keepControlsShown. The default false lets the
        // controls hide automatically.
        return false;
    }

    private VDVideoView.OnStateListener stateListener = new VDVideoView.OnStateListener() {
        @Override
        public void beforeStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {
        }

        @Override
        public void onStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {
            refreshState();
            // The seek bar is usable only when a player is attached and is playing, paused or
            // complete.
            boolean enableProgress = playerView != null && hasActivePlayback();
            if (enableProgress) {
                progressSeekBar.setEnabled(true);
            } else {
                progressSeekBar.setEnabled(false);
            }
            removeCallbacks(hideControlsTask);
            // A hide is scheduled 2 seconds after every state change. hideControls acts only if
            // the player is playing by then.
            postDelayed(hideControlsTask, 2000);
        }

        @Override
        public void onBufferingStart() {
            // Buffering toggles only the spinner, without a full refreshState.
            showLoading();
        }

        @Override
        public void onBufferingEnd() {
            hideLoading();
        }

        @Override
        public void onError(int what, int extra) {
            showError();
        }
    };

    /**
     * True from the start to the end of a seek-bar drag; updateProgress checks it to decide which
     * source drives the position label.
     */
    private boolean seeking = false;
    /**
     * Latest thumb position, as a percent of the duration.
     */
    private int seekProgress = 0;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires for user moves and for programmatic ones. refreshState then redraws the
            // labels, which follow seekProgress while seeking is true.
            seekProgress = progress;
            refreshState();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            seekProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            seekProgress = seekBar.getProgress();
            // The seek happens only on release, and only when the duration is positive: 50 of a
            // 180000 ms duration seeks to 90000 ms.
            if (playerView!=null && playerView.getDuration()>0){
                playerView.seekTo(seekProgress * playerView.getDuration() / 100);
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float alpha = (float) animation.getAnimatedValue();
            setControlsAlpha(alpha);
        }
    };

    /**
     * Posted by refreshState while playback runs, aligned to whole seconds.
     */
    private Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };
    /**
     * Posted 2 seconds after a state change, and 3 seconds after a tap-reveal or the end of a
     * seek-bar drag.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private void hideControls() {
        // Does nothing while the controls are pinned or the player is not playing. In that case
        // controlsVisible keeps its value.
        if (!keepControlsShown && playerView != null && playerView.isPlaying() ) {
            controlsVisible = false;
            float fromAlpha = playImage.getAlpha();
            fadeAnimator.cancel();
            fadeAnimator.setFloatValues(fromAlpha, 0);
            fadeAnimator.start();
        }
    }

    /**
     * Unlike showControlsTemporarily, this posts no hide, so the controls stay up, as refreshState
     * needs for a paused or stopped player.
     */
    private void showControls() {
        controlsVisible = true;
        float fromAlpha = playImage.getAlpha();
        fadeAnimator.cancel();
        fadeAnimator.setFloatValues(fromAlpha, 1);
        fadeAnimator.start();
    }

    private void showControlsTemporarily() {
        controlsVisible = true;
        float fromAlpha = playImage.getAlpha();
        fadeAnimator.cancel();
        fadeAnimator.setFloatValues(fromAlpha, 1);
        fadeAnimator.start();
        removeCallbacks(hideControlsTask);
        // 正常状态操作面板3秒后自动消失
        postDelayed(hideControlsTask, 3000);
    }

    // 视屏播放控制相关
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // When the detector reports the event as handled, the gesture-end handling below is
            // skipped for that event.
            if (gestureDetector.onTouchEvent(motionEvent)) {
                return true;
            }

            // 处理手势结束
            switch (MotionEventCompat.getActionMasked(motionEvent)) {
                case MotionEvent.ACTION_UP:
                    // A pending seek is applied only if it differs from the current position. The
                    // labels are updated first, and the seek itself needs a positive duration.
                    if (pendingSeek >= 0 && pendingSeek != playerView.getCurrentPosition()) {
                        updateProgress(pendingSeek);
                        if (playerView!=null && playerView.getDuration()>0){
                            playerView.seekTo(pendingSeek);
                        }
                        pendingSeek = -1;
                    }
                    // The overlay is cleared and both start values are reset, so the next drag
                    // reads the volume and brightness again.
                    hideGestureInfo();
                    startVolume = -1;
                    startBrightness = -1;
                    break;
            }
            // Returning false lets the clickable panel's own onTouchEvent keep receiving the touch
            // sequence.
            return false;
        }
    };
    private GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                // Per-gesture state. onDown arms awaitingFirstScroll, and the first scroll then
                // locks the drag direction and the screen side until the next down.
                private boolean startOnRightHalf;
                private boolean horizontalScroll;
                private boolean awaitingFirstScroll;


                @Override
                public boolean onDown(MotionEvent e) {
                    awaitingFirstScroll = true;
                    return super.onDown(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (gestureCallback != null) {
                        gestureCallback.onLongPress(e);
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (!gestureEnabled) {
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }
                    if (e1 == null || e2 == null) {
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }

                    VDPlayerView player = getPlayerView();

                    if (!player.isStarted() || player.isComplete()) {
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }

                    float deltaY = e1.getY() - e2.getY();
                    float deltaX = e1.getX() - e2.getX();

                    if (awaitingFirstScroll) {
                        // The direction comes from the first scroll step, and a tie counts as
                        // horizontal: a first step of (6, 6) gives a seek gesture.
                        horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                        // A drag that starts on the right half of the panel changes volume; one on
                        // the left half changes brightness.
                        startOnRightHalf = e1.getX() > getWidth() * 0.5f;
                        awaitingFirstScroll = false;
                    }

                    if (horizontalScroll) {
                        // deltaX is start minus current, so -deltaX is the rightward travel since
                        // the gesture began. Divided by the player width, dragging right across
                        // half the width gives +0.5.
                        seekByScroll(-deltaX / player.getWidth());
                        return super.onScroll(e1, e2, distanceX, distanceY);
                    }

                    // Upward movement gives a positive delta, expressed as a fraction of the
                    // player height and measured from the gesture start.
                    deltaY = deltaY / player.getHeight();

                    if (startOnRightHalf) {
                        adjustVolume(deltaY);
                    } else {
                        adjustBrightness(deltaY);
                    }

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The callback is told first, then the panel toggles its controls; the tap is
                    // always consumed.
                    if (gestureCallback != null) {
                        gestureCallback.onSingleTapConfirmed(e);
                    }
                    if (controlsVisible) {
                        hideControls();
                    } else {
                        showControlsTemporarily();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!gestureEnabled) {
                        return super.onDoubleTap(e);
                    }

                    VDPlayerView player = getPlayerView();

                    // A double tap before the player has started is consumed but does nothing.
                    if (!player.isStarted()) {
                        return true;
                    }

                    if (playerView.isPlaying()) {
                        playerView.pause();
                    } else {
                        playerView.start();
                    }
                    return true;
                }
            };

    /**
     * The reach is capped at 100 s or half the duration. For 600000 ms the cap is 100000, so +0.5
     * from 120000 gives 170000, shown as "02:50 / 10:00" with "+50秒". The value is clamped to
     * 0..duration, and a negative seconds count carries its own minus sign.
     */
    private void seekByScroll(float scrollPercentX) {
        long currentPosition = getPlayerView().getCurrentPosition();
        long duration = getPlayerView().getDuration();
        long MAX_DELTA_MILLIS = 100 * 1000;
        long deltaMillis = (long) (Math.min(MAX_DELTA_MILLIS, duration / 2) * scrollPercentX);
        pendingSeek = currentPosition + deltaMillis;
        if (pendingSeek > duration) {
            pendingSeek = duration;
        } else if (pendingSeek <= 0) {
            pendingSeek = 0;
        }
        int seconds = (int) ((pendingSeek - currentPosition) / 1000);
        if (pendingSeek > currentPosition) {
            setFastForward(formatTime(pendingSeek) + " / " + formatTime(duration)
                    + "\n+" + seconds + "秒");
        } else {
            setFastForward(formatTime(pendingSeek) + " / " + formatTime(duration)
                    + "\n" + seconds + "秒");
        }
    }

    private void setFastForward(String text) {
        // Makes the overlay and the seek text visible when needed; hideGestureInfo hides them
        // again.
        if (touchInfoLayout.getVisibility() == GONE) {
            touchInfoLayout.setVisibility(VISIBLE);
        }
        if (seekText.getVisibility() == GONE) {
            seekText.setVisibility(VISIBLE);
        }
        seekText.setText(text);
    }

    private void setVolumeInfo(int volume) {
        if (touchInfoLayout.getVisibility() == GONE) {
            touchInfoLayout.setVisibility(VISIBLE);
        }
        if (volumeText.getVisibility() == GONE) {
            volumeText.setVisibility(VISIBLE);
        }
        // Converts the stream level to a percent: 7 of 15 gives 700 / 15 = 46, shown as "46%".
        volume = volume * 100 / maxVolume;
        String text = volume + "%";
        volumeText.setText(text);
    }

    private void setBrightnessInfo(float brightness) {
        if (touchInfoLayout.getVisibility() == GONE) {
            touchInfoLayout.setVisibility(VISIBLE);
        }
        if (brightnessText.getVisibility() == GONE) {
            brightnessText.setVisibility(VISIBLE);
        }
        // Brightness from 0.01 to 1.0 is shown as a percent: 0.5 becomes "50%".
        int percent = (int) (brightness * 100);
        String text = percent + "%";
        brightnessText.setText(text);
    }

    private void hideGestureInfo() {
        // Acts only while the overlay is visible. It hides all three texts, so the next gesture
        // shows only its own.
        if (touchInfoLayout.getVisibility() == VISIBLE) {
            seekText.setVisibility(GONE);
            volumeText.setVisibility(GONE);
            brightnessText.setVisibility(GONE);
            touchInfoLayout.setVisibility(GONE);
        }
    }

    /**
     * The start volume is captured on the first call of a drag. With max 15, start 5 and an upward
     * move of 0.4 of the height, delta is 6 and the volume becomes 11. The result is clamped to
     * 0..max, and flag 0 sets the volume without the system volume UI.
     */
    private void adjustVolume(float distance) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            startVolume = startVolume >= 0 ? startVolume : 0;
        }
        int delta = (int) (maxVolume * distance);
        int v = startVolume + delta;
        int volume = v > maxVolume ? maxVolume : v < 0 ? 0 : v;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        setVolumeInfo(volume);
    }

    private void adjustBrightness(float distance) {
        // Changes the brightness of the top activity's window, taken from the page service, not
        // the system-wide setting.
        IPageService iPageService = (IPageService)Framework.service("page_service");
        Activity activity = iPageService.getTopActivity();
        Window window = activity.getWindow();
        if (startBrightness < 0) {
            startBrightness = window.getAttributes().screenBrightness;
            if (startBrightness < 0) {
                // 窗口未设置亮度时为负值，此时默认使用中间亮度
                startBrightness = 0.5f;
            } else if (startBrightness < 0.01f) {
                // A very dim starting value is raised to the same 0.01 floor that the result is
                // clamped to.
                startBrightness = 0.01f;
            }
        }
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // Starting from the 0.5 default, an upward move of 0.3 gives 0.8. Clamping to 0.01..1.0
        // keeps the value away from zero and from the negative value that means unset.
        attributes.screenBrightness = startBrightness + distance;
        if (attributes.screenBrightness > 1.0f) {
            attributes.screenBrightness = 1.0f;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        setBrightnessInfo(attributes.screenBrightness);
        window.setAttributes(attributes);
    }

    private String formatTime(long time) {
        if (time < 0) {
            time = 0;
        }
        // Shows minutes and seconds, with minutes not wrapped at an hour: 3725000 ms gives 62:05.
        // Negative times show 00:00.
        return String.format(Locale.getDefault(), "%02d:%02d", time / 60000, time / 1000 % 60);
    }

    private View.OnClickListener retryClickListener;

    public void setPlayBtnClickListener(View.OnClickListener listener) {
        playClickListener = listener;
    }

    public void setOnRetryListener(View.OnClickListener listener) {
        retryClickListener = listener;
        // Tapping anywhere on the error layout also calls this listener, and the retry view uses
        // it instead of the default restart.
        errorLayout.setOnClickListener(retryClickListener);
    }

    /**
     * 设置手势回调，单击确认和长按时会通知该回调
     */
    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    public interface PlayerStateListener {
        void onComplete();

        void onPause();

        void onPlaying();

        void onStart();
    }

    public interface ShareListener {
        void onShare();
    }
}
