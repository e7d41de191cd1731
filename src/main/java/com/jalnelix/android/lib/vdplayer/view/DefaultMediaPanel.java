/*
 * Draws the on-video controls and keeps them in step with a VDPlayerView: play/pause, full screen,
 * seek bar, position and duration text, a loading spinner, and end and error notices. Construction
 * inflates the layout, then calls findViews and setupViews, which subclasses extend. A state
 * listener registered on the attached player routes state, buffering and seek-progress changes
 * into updateState. That method re-derives every widget from the player and, while playing,
 * reschedules itself at each whole second. The controls fade through one shared ValueAnimator, and
 * hideRunnable hides them after a delay while playing.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.R;
import com.jalnelix.android.lib.vdplayer.activity.VideoActivity;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;

import java.util.Locale;

public class DefaultMediaPanel extends FrameLayout implements IMediaPanel {

    private VDPlayerView playerView;
    /**
     * True while the panel is shown. When false, onInterceptTouchEvent takes every touch, so a tap
     * only reveals the panel.
     */
    private boolean enabled = true;
    /**
     * Set while a finger is on the seek bar, so hidePanel cannot fade the controls mid-drag.
     */
    private boolean disableHidePanel = false;

    //布局
    private int layoutResId = R.layout.vd_play_layout_default_media_panel;

    //占位图
    private Uri placeholderImageUri;

    //视频控制界面
    private ImageView imgPlay;
    private ImageView imgFullScreen;
    private TextView txtPosition;
    private TextView txtDuration;
    private SeekBar seekBar;
    private LinearLayout llBottomLayout;

    //结束,错误提示界面
    private ImageView imgReplay;
    private LinearLayout llNotifyLayout;
    private TextView txtNotify;

    //进度条
    private Animation loadingAnimation;
    private ImageView imgProgress;
    private boolean isProgressShowing;

    /**
     * -1 means no default. It is used only when the player reports a negative duration.
     */
    private long defaultDuration = -1;


    public DefaultMediaPanel(Context context) {
        super(context);
        init(context);
    }

    public DefaultMediaPanel(Context context, int layoutResId) {
        super(context);
        this.layoutResId = layoutResId;
        init(context);
    }

    public DefaultMediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultMediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private VDVideoView.OnStateListener stateListener = new VDVideoView.OnStateListener() {

        @Override
        public void beforeStateChange(VDVideoView.PlayStateParams fromParams, VDVideoView.PlayStateParams toParams) {

        }

        @Override
        public void onStateChange(VDVideoView.PlayStateParams fromParams, VDVideoView.PlayStateParams toParams) {
            updateState();
            if (playerView != null && playerView.isAfterPrepared()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }

            // Each state change while playing restarts the 2-second auto-hide. Removing the
            // pending callback first keeps at most one hide queued.
            if (playerView != null && playerView.isPlaying()) {
                removeCallbacks(hideRunnable);
                postDelayed(hideRunnable, 2000);
            }
        }

        @Override
        public void onBufferingStart() {
            updateState();
        }

        @Override
        public void onBufferingEnd() {
            updateState();
        }

        @Override
        public void onError(int code, int errorCategory) {
            showError();
        }
    };

    @Override
    public void error(String msg, Throwable e) {
        showError();
    }


    /**
     * True from the start to the end of a seek-bar drag. While it is set, updateState shows the
     * time for dragProgress and leaves the bar alone.
     */
    private boolean isDragSeekBar = false;
    //是否由进度变化导致的seekbar状态改变
    private boolean isProgressChanged = false;
    private int dragProgress = 0;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            dragProgress = progress;
            // Raising the flag only around the nested updateState makes it take the drag branch,
            // which skips seekBar.setProgress and so does not re-enter this callback.
            isProgressChanged = true;
            updateState();
            isProgressChanged = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragSeekBar = true;
            dragProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragSeekBar = false;
            dragProgress = seekBar.getProgress();
            if (playerView != null && playerView.getDuration() > 0) {
                // Progress is treated as a percentage: progress 40 with a duration of 90000 ms
                // seeks to 36000 ms. Nothing happens while the duration is unknown or zero.
                playerView.seekTo(dragProgress * playerView.getDuration() / 100);
            }
        }
    };


    private ValueAnimator displayAnimator;

    private ValueAnimator.AnimatorUpdateListener showAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The value runs from the current alpha toward 0 or 1 and goes to the overridable
            // hook, so subclasses can fade their own views.
            float value = (float) animation.getAnimatedValue();
            onDisplayAnimatorUpdate(value);
        }
    };

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanel();
        }
    };

    @Override
    public void setPlayerView(VDPlayerView playerView) {
        // The panel detaches from the previous player before attaching, so it listens to one
        // player at a time; passing null only detaches.
        if (this.playerView != null) {
            this.playerView.removeStateListener(stateListener);
        }
        this.playerView = playerView;
        if (this.playerView != null) {
            this.playerView.addStateListener(stateListener);
            updateState();
        }
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        this.placeholderImageUri = uri;
    }

    @Override
    public void setDefaultDuration(long duration) {
        this.defaultDuration = duration;
        updateState();
    }

    @Override
    public VDPlayerView getPlayerView() {
        return playerView;
    }


    @Override
    public Uri getPlaceholderImageUri() {
        return this.placeholderImageUri;
    }

    @Override
    public View getControllerView() {
        return this;
    }

    private void inflateContentView() {
        inflate(getContext(), layoutResId, this);
    }

    /**
     * findViews must run before setupViews, which uses the views it finds. Both are
     * package-private hooks that subclasses override, and both run inside the constructor.
     */
    private void init(Context context) {
        inflateContentView();
        findViews();
        setupViews();
    }


    void findViews() {
        imgPlay = (ImageView) findViewById(R.id.vd_play_img_play);
        imgFullScreen = (ImageView) findViewById(R.id.vd_play_img_full_screen);
        txtPosition = (TextView) findViewById(R.id.vd_play_txt_position);
        txtDuration = (TextView) findViewById(R.id.vd_play_txt_duration);
        llBottomLayout = (LinearLayout) findViewById(R.id.vd_play_ll_bottom);
        seekBar = (SeekBar) findViewById(R.id.vd_play_seek_bar);
        imgReplay = (ImageView) findViewById(R.id.vd_play_img_replay);
        llNotifyLayout = (LinearLayout) findViewById(R.id.vd_play_ll_notify);
        txtNotify = (TextView) findViewById(R.id.vd_play_txt_notify_message);
        imgProgress = (ImageView) findViewById(R.id.vd_play_img_progress);
    }

    void setupViews() {
        imgPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView == null) {
                    return;
                }

                // A player that is not started or is paused gets start(); every other case pauses.
                if (!playerView.isStarted() || playerView.isPaused()) {
                    playerView.start();
                } else {
                    playerView.pause();
                }
            }
        });
        imgFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView == null) {
                    return;
                }
                playerView.start();
                Intent videoActivityIntent = VideoActivity.getStartIntent(getContext(), playerView.getVideoUri(), null);
                // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
                if (getContext() instanceof Activity) {
                    getContext().startActivity(videoActivityIntent);
                } else {
                    videoActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(videoActivityIntent);
                }
            }
        });


        // The spinner rotates about its own centre, one turn every 2.2 s, with a repeat count of
        // -1 meaning indefinitely, at constant speed.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        loadingAnimation.setDuration(2200);
        loadingAnimation.setRepeatCount(-1);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        imgProgress.setPivotY(0.5f);
        imgProgress.setPivotX(0.5f);
        imgProgress.setImageDrawable(new LoadingDrawable(Color.WHITE, dp2px(1.0F)));
        hideProgress();

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // Any touch other than up or cancel cancels the pending hide and locks the panel open.
        // Release unlocks it and re-arms a 3-second hide. Returning false lets the SeekBar still
        // handle the event.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    disableHidePanel = false;
                    postDelayed(hideRunnable, 3000);
                } else {
                    removeCallbacks(hideRunnable);
                    disableHidePanel = true;
                }
                return false;
            }
        });
        seekBar.setEnabled(false);

        imgReplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                // Replay restores the content views and seeks to the start. The state changes that
                // follow refresh the controls through updateState.
                playerView.seekTo(0);
            }
        });

        llBottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel();
            }
        });

        // One animator serves both fades. Each show or hide cancels it and starts from the current
        // alpha, so reversing mid-fade does not jump.
        displayAnimator = new ValueAnimator();
        displayAnimator.setDuration(300);
        displayAnimator.addUpdateListener(showAnimationListener);

        // Marks the spinner as showing, so the first updateState without preparing or buffering
        // runs hideProgress in full.
        isProgressShowing = true;
    }


    /**
     * Subclasses extend this to fade extra views, calling super to keep the bottom bar and play
     * button in step.
     */
    void onDisplayAnimatorUpdate(float value) {
        llBottomLayout.setAlpha(value);
        imgPlay.setAlpha(value);
    }

    private int dp2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.75 gives
        // 3.25, so 3 px.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5);
    }


    @Override
    public void hidePlaceholderImage() {
    }

    @Override
    public void showPlaceholderImage() {
    }

    private void showError() {
        imgPlay.setVisibility(GONE);
        imgProgress.setVisibility(GONE);
        llNotifyLayout.setVisibility(VISIBLE);
        txtNotify.setText("视频错误");
    }

    private void showComplete() {
        imgPlay.setVisibility(GONE);
        imgProgress.setVisibility(GONE);
        llNotifyLayout.setVisibility(VISIBLE);
        txtNotify.setText("END");
    }

    private void showContent() {
        imgPlay.setVisibility(VISIBLE);
        imgProgress.setVisibility(VISIBLE);
        llNotifyLayout.setVisibility(GONE);
    }

    private void showProgress() {
        // The guard keeps repeated updateState calls from restarting the rotation on every tick.
        if (isProgressShowing) {
            return;
        }
        isProgressShowing = true;
        imgProgress.startAnimation(loadingAnimation);
        imgProgress.setAlpha(1.0F);
    }

    private void hideProgress() {
        if (!isProgressShowing) {
            return;
        }
        isProgressShowing = false;
        imgProgress.clearAnimation();
        imgProgress.setAlpha(0.0F);
    }


    private void updateState() {
        if (playerView == null) {
            return;
        }

        // A completed player shows the END notice. Otherwise the notice is hidden and the play
        // button and spinner view are made visible, with the spinner's presence then set by its
        // alpha.
        if (playerView.isComplete()) {
            showComplete();
        } else {
            showContent();
        }

        if (playerView.isPreparing() || playerView.isBuffering()) {
            showProgress();
        } else {
            hideProgress();
        }

        // When the player is not started, is paused or is complete, the play icon is unselected
        // and the panel is forced visible.
        if (!playerView.isStarted() || playerView.isPaused() || playerView.isComplete()) {
            imgPlay.setSelected(false);
            showPanel();
        } else {
            imgPlay.setSelected(true);
        }
        long duration = playerView.getDuration();

        // Example: the player reports -1 and defaultDuration is 60000, so the duration text reads
        // 01:00.
        if (duration < 0 && defaultDuration >= 0) {
            duration = defaultDuration;
        }
        // On completion the position is taken as the full duration, so the bar reads 100.
        long cPos = playerView.isComplete() ? duration : playerView.getCurrentPosition();

        txtDuration.setText(getTimeTxt(duration));
        if (isDragSeekBar || isProgressChanged) {
            txtPosition.setText(getTimeTxt(dragProgress * duration / 100));
        } else {
            txtPosition.setText(getTimeTxt(cPos));
            // Example: position 45000 of 90000 gives progress 50. A zero duration gives 0 instead
            // of dividing by zero.
            seekBar.setProgress(duration == 0 ? 0 : (int) (cPos * 100 / duration));
        }


        if (playerView.isPlaying()) {
            hidePlaceholderImage();
            removeCallbacks(updateRunnable);
            // The next refresh lands on the next whole second of playback: a position of 12340
            // gives a delay of 660 ms.
            postDelayed(updateRunnable, 1000 - (cPos % 1000));
        } else if (!playerView.isStarted()) {
            showPlaceholderImage();
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the panel is hidden, every touch is intercepted so that child buttons stay inert
        // and onTouchEvent can reveal the panel.
        return !enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap while shown and playing hides the panel. A tap while hidden shows it and, if the
        // player is running and no seek drag is active, schedules a hide in 3 s. Returning true
        // consumes the gesture so the panel receives ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (enabled) {
                if (playerView != null && playerView.isPlaying()) {
                    hidePanel();
                }
            } else {
                showPanel();
                if (playerView.isStarted() && !playerView.isPaused() && !playerView.isComplete() && !disableHidePanel) {
                    removeCallbacks(hideRunnable);
                    postDelayed(hideRunnable, 3000);
                }
            }
        }
        return true;
    }

    private final int PANEL_SHOW = 1;
    private final int PANEL_HIDE = 2;

    /**
     * -1 means neither state, so the first show or hide call always proceeds.
     */
    private int pannelShowState = -1;

    private void hidePanel() {
        // An active seek-bar touch blocks hiding, and the state stays unchanged so a later call
        // can still hide the panel.
        if (disableHidePanel) {
            return;
        }

        if (pannelShowState == PANEL_HIDE) {
            return;
        }
        pannelShowState = PANEL_HIDE;
        enabled = false;
        float current = llBottomLayout.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(current, 0);
        displayAnimator.start();
    }

    private void showPanel() {
        if (pannelShowState == PANEL_SHOW) {
            return;
        }
        pannelShowState = PANEL_SHOW;
        enabled = true;
        removeCallbacks(hideRunnable);
        float current = llBottomLayout.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(current, 1);
        displayAnimator.start();
    }

    /**
     * Minutes are not capped at 59: 3725000 ms formats as "62:05", and negative input shows 00:00.
     */
    private String getTimeTxt(long millis) {
        if (millis < 0) {
            millis = 0;
        }
        long ms1000 = 1000L;
        long ms60000 = 60000L;
        return String.format(Locale.getDefault(), "%02d:%02d", millis / ms60000, millis / ms1000 % 60);
    }
}
