/*
 * Turns a FrameLayout into the control overlay for one VDPlayerView. It inflates a layout, wires
 * the play, seek, full-screen, share, retry and replay controls, and redraws everything from
 * updateState. updateState runs on every player state change and re-posts itself once a second
 * while the video plays. A single ValueAnimator fades the controls in and out, and delayed
 * runnables hide them again. Taps and scrolls toggle the panel, play or pause, seek, or change
 * volume and brightness. A random uuid tags this panel so that local broadcasts, including ones
 * from the full-screen page it opens, can mark its playback complete. Most handlers use videoView,
 * so setPlayerView must be called before the user touches the controls.
 */
package com.fenvolin.jalbelor.video.player;

import android.animation.ValueAnimator;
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
import android.view.ViewGroup;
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
import com.fenvolin.jalbelor.share.api.IShareService;
import com.fenvolin.jalbelor.share.model.ShareInfo;
import com.fenvolin.jalbelor.share.model.ShareItem;
import com.fenvolin.jalbelor.share.model.ShareType;
import com.fenvolin.jalbelor.share.widget.ShareLayout;
import com.fenvolin.jalbelor.share.widget.bottomsheet.BottomSheetShareDialog;
import com.fenvolin.jalbelor.video.R;
import com.jalnelix.android.lib.vdplayer.IMediaPanel;
import com.jalnelix.android.lib.vdplayer.view.LoadingDrawable;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.android.lib.vdplayer.view.player.VDPlayerView;
import com.qualator.framework.Framework;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The player library reaches this overlay through IMediaPanel, and getControllerView hands back
 * the panel itself as the view to show.
 */
public class MediaPanel extends FrameLayout implements IMediaPanel {
    private VDPlayerView videoView;

    private ImageView play;
    private View layout_bottom;
    private TextView text_position;
    private TextView text_duration;
    private View full_screen;
    private View share;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    private ImageView loading;
    private View layout_error;
    private View retry;
    private View layout_complete;
    private View replay;

    //触摸滑动区域
    private GestureDetector mGestureDetector;
    private View layout_touch;
    private TextView text_seek;
    private TextView text_volume;
    private TextView text_brightness;
    /**
     * Position in milliseconds that a horizontal swipe has chosen. A value of -1 means no swipe
     * seek is pending. onProgressSlide sets it, and ACTION_UP seeks to it and resets it.
     */
    private long slidePosition = -1;
    /**
     * -1 means no baseline has been read yet. The first vertical scroll stores the stream volume
     * here and ACTION_UP clears it, so each swipe is measured from the volume it started at.
     */
    private int curVolume = -1;
    /**
     * Window brightness at the start of the current vertical swipe, or -1 when no swipe is in
     * progress. It is reset on ACTION_UP, like curVolume.
     */
    private float curBrightness = -1;

    private AudioManager mAudioManager;
    /**
     * Top of the music stream volume range. It scales the slide offset in onVolumeSlide and is the
     * divisor for the percent text in setVolumeInfo.
     */
    private int mMaxVolume;

    private Animation loadingAnimation;
    private ValueAnimator displayAnimator;

    private Uri placeholderImageUri;

    /**
     * True while the controls are shown or fading in. When false, onInterceptTouchEvent takes
     * every touch, so hidden buttons can't be hit and a tap goes to this panel's own touch
     * listener.
     */
    private boolean enabled = true;
    /**
     * While true, hidePanel does nothing. The start value comes from the overridable
     * disableHidePanelOnStart. The first play click and each seek bar release clear it, and
     * touching the seek bar sets it again.
     */
    private boolean disableHidePanel = disableHidePanelOnStart();
    private View root;

    /**
     * The layout inflated by inflateContentView. Only the int constructor replaces it, and it does
     * so before init runs.
     */
    private int layoutResId = R.layout.video_player_media_panel;
    private PlayerStateListener playerStateListener;

    /**分享所用*/
    private String shareTitle;
    private String shareContent;
    private String shareImage;
    private String shareUrl;
    /**
     * "HOMEPAGE" selects a different share source in onShare. The value is also sent to the
     * full-screen page as video_source.
     */
    private String fromPage = "";
    private VideoUpdateReceiver playerReceiver;
    /**
     * Created once in init. It is sent to the full-screen page, and VideoUpdateReceiver ignores
     * any broadcast that carries a different uuid.
     */
    private String uuid;
    private ImageView share_top;
    /**
     * Built on first use and then reused. The click handler reads the share fields when an item is
     * clicked, so later setters still apply. The source string is fixed when the dialog is built,
     * so changing fromPage afterwards doesn't change it.
     */
    private BottomSheetShareDialog mShareDialog;
    private ShareListener shareListener;

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public MediaPanel(Context context) {
        super(context);
        init();
    }

    /**
     * Stores the layout id before init, because init inflates layoutResId straight away.
     */
    public MediaPanel(Context context, int layoutId) {
        super(context);
        layoutResId = layoutId;
        init();
    }

    public MediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**设置share相关信息*/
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

    @Override
    public void error(String msg, Throwable e) {
        showError();
    }

    @Override
    public void setPlayerView(VDPlayerView playerView) {
        if (this.videoView != null) {
            this.videoView.removeStateListener(stateListener);
        }
        this.videoView = playerView;
        if (this.videoView != null) {
            this.videoView.addStateListener(stateListener);
            updateState();
        }
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    @Override
    public void setPlaceholderImage(Uri uri) {
        placeholderImageUri = uri;
    }

    @Override
    public VDPlayerView getPlayerView() {
        return videoView;
    }

    @Override
    public Uri getPlaceholderImageUri() {
        return placeholderImageUri;
    }

    protected void inflateContentView() {
        inflate(getContext(), layoutResId, this);
    }

    @Override
    public View getControllerView() {
        return this;
    }

    @Override
    public void hidePlaceholderImage() {
        
    }

    @Override
    public void setDefaultDuration(long duration) {
    }

    @Override
    public void showPlaceholderImage() {
    }

    /**
     * videoView must be non-null. The result is true once the player has reached playing, paused
     * or complete, which is when the seek bar becomes usable.
     */
    boolean isAfterPrepared() {
        return videoView.isPlaying() || videoView.isPaused() || videoView.isComplete();
    }

    /**
     * gestureControlEnable starts false, so double-tap and scroll gestures do nothing until this
     * is called with true. Single taps toggle the panel either way.
     */
    public void enableGestureControl(boolean enabled) {
        this.gestureControlEnable = enabled;
    }

    private class VideoUpdateReceiver extends BroadcastReceiver{
        /**
         * Only acts on the player-update action when the uuid extra matches this panel's uuid; a
         * missing or empty uuid is ignored. With complete set to true, it stops playback and shows
         * the complete overlay.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE".equals(intent.getAction())){
                String uuid = intent.getStringExtra("uuid");
                if(TextUtils.isEmpty(uuid) || !uuid.equals(getUuid())){
                    return;
                }
                boolean isComplete = intent.getBooleanExtra("complete", false);
                if(isComplete){
                    videoView.stop();
                    showPlaceholderImage();
                    showComplete();
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenvolin.jalbelor.video.action.VIDEO_PLAYER_UPDATE");
        // The same receiver instance is kept across detach and reattach, so each unregister in
        // onDetachedFromWindow matches the object registered here.
        if (playerReceiver == null) {
            playerReceiver = new VideoUpdateReceiver();
        }
        WDLocalBroadcastUitl.registerReceiver(getContext(), playerReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WDLocalBroadcastUitl.unregisterReceiver(getContext(), playerReceiver);
    }

    /**
     * Every constructor runs this method. The order matters: inflation must come before findViews,
     * and setupViews needs the views that findViews found. viewRectMap and the listener fields are
     * already set because field initializers run before the constructor body.
     */
    protected void init() {
        uuid = UUID.randomUUID().toString();
        inflateContentView();
        findViews();
        setupViews();
        mGestureDetector = new GestureDetector(getContext(), mPlayerGestureListener);
        setClickable(true);
        setOnTouchListener(mPlayerTouchListener);
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    protected void findViews() {
        root = findViewById(R.id.root);
        play = (ImageView) findViewById(R.id.image_play);
        share_top = (ImageView) findViewById(R.id.view_share_top);
        layout_bottom = findViewById(R.id.layout_bottom);
        text_position = (TextView) findViewById(R.id.text_play_position);
        text_duration = (TextView) findViewById(R.id.text_play_duration);
        full_screen = findViewById(R.id.video_full_screen);
        seekBar = (SeekBar) findViewById(R.id.vd_play_seek_bar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loading = (ImageView) findViewById(R.id.image_loading);
        layout_error = findViewById(R.id.layout_play_error);
        retry = findViewById(R.id.view_retry);
        layout_complete = findViewById(R.id.layout_play_complete);
        replay = findViewById(R.id.view_replay);
        share = findViewById(R.id.view_share);
        layout_touch = findViewById(R.id.layout_touch);
        text_seek = (TextView) findViewById(R.id.text_seek);
        text_volume = (TextView) findViewById(R.id.text_volume);
        text_brightness = (TextView) findViewById(R.id.text_brightness);
    }

    protected void setupViews() {
        // After the first layout pass, records the original size and margins of the time texts and
        // the full-screen button, which scaleView later scales from. The listener then removes
        // itself, so this happens once.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(viewRectMap.get(text_position) == null) {
                    ViewRect rect = new ViewRect(text_position);
                    viewRectMap.put(text_position, rect);
                }
                if(viewRectMap.get(text_duration) == null) {
                    ViewRect rect = new ViewRect(text_duration);
                    viewRectMap.put(text_duration, rect);
                }
                if(viewRectMap.get(full_screen) == null) {
                    ViewRect rect = new ViewRect(full_screen);
                    viewRectMap.put(full_screen, rect);
                }
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The bottom bar stays invisible until showContent runs for a started player.
        layout_bottom.setVisibility(View.INVISIBLE);
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null) return;
                // On the first start, the controls are made fully transparent and auto-hide is
                // allowed. The panel then stays hidden until a tap, a pause or a showPanel call
                // fades it back in.
                if (!videoView.isStarted()) {
                    play.setAlpha(0f);
                    share_top.setAlpha(0f);
                    layout_bottom.setAlpha(0f);
                    disableHidePanel = false;
                }
                // A started player that isn't paused is paused. Every other case, including not
                // yet started, calls start.
                if (videoView.isStarted() && !videoView.isPaused()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        full_screen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses here and passes the current position, the uri, the share fields, the uuid
                // and fromPage to the full-screen page. That page is opened by name through the
                // boostbus service that Framework returns.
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

                IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
                boostbusService.openPage(getContext(), "VideoFullPlayPage", bundle);
            }
        });

        // Spins about the view's own centre (0.5 relative on both axes), one full turn every 2.2
        // s, forever, at constant speed because of the linear interpolator.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(2200L);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loading.setPivotY(0.5f);
        loading.setPivotX(0.5f);
        loading.setImageDrawable(new LoadingDrawable(Color.WHITE, dp2px(1)));
        // The spinner starts with alpha 0 and no animation; showProgress makes it visible when the
        // player is preparing or buffering.
        hideProgress();
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is on the seek bar, any pending hide is cancelled and hiding is
                // blocked. On release or cancel, the hide is re-armed for 3 s. Returning false
                // lets the SeekBar still handle the drag.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    disableHidePanel = false;
                    removeCallbacks(hideRunnable);
                    postDelayed(hideRunnable, 3000L);
                } else {
                    removeCallbacks(hideRunnable);
                    disableHidePanel = true;
                }
                return false;
            }
        });
        // Stays disabled until onStateChange sees the player reach a prepared state.
        seekBar.setEnabled(false);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                videoView.start();
            }
        });
        replay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start comes first, then seekTo(0), so playback of a finished video restarts from
                // the beginning.
                showContent();
                videoView.start();
                videoView.seekTo(0);
            }
        });
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare();
            }
        });
        // showShare is false by default, so this hides the top share button and removes its click
        // listener.
        showShareTopView();
        // One animator serves both showing and hiding. hidePanel and showPanel set its start and
        // end values each time, and every frame goes to onDisplayAnimatorUpdate.
        displayAnimator = new ValueAnimator();
        displayAnimator.setDuration(300L);
        displayAnimator.addUpdateListener(showAnimationListener);
    }

    private void onShare() {
        // Pauses first in every case. A ShareListener, when set, replaces the built-in dialog
        // completely.
        videoView.pause();
        if (shareListener != null) {
            shareListener.onShare();
            return;
        }
        // Six share targets are listed in this order in the dialog.
        List shareTypeList = ShareItem.newInstance(new ShareType[]{
                ShareType.MOMENT,
                ShareType.WECHAT,
                ShareType.QZONE,
                ShareType.QQ,
                ShareType.WEIBO,
                ShareType.OTHER});
        final String source;
        if ("HOMEPAGE".equals(fromPage)) {
            source = "shop_create_success";
        } else {
            source = "mediaPanel_default";
        }

        if (mShareDialog == null) {
            mShareDialog = new BottomSheetShareDialog.Builder(getContext(), source)
                    .addItemView(new BottomSheetShareDialog.ShareLayoutItemView(source, 0, shareTypeList) {
                        @Override
                        public void onItemClick(BottomSheetShareDialog dialog, ShareLayout layout, int position, ShareItem shareItem, IShareService shareService) {
                            super.onItemClick(dialog, layout, position, shareItem, shareService);
                            ShareType type = shareItem.getShareType();
                            ShareInfo.Expand expand =
                                    ShareInfo.newBuilder(shareTitle, shareContent, shareImage, source)
                                            .setTitle(MediaPanel.this.getResources().getString(R.string.video_share_video_title))
                                            .setJumpUrl(shareUrl).expand();
                            ShareInfo shareInfo = null;
                            switch (type) {
                                case WECHAT:
                                    shareInfo = expand.wechat().build();
                                    break;
                                case MOMENT:
                                    shareInfo = expand.moment().build();
                                    break;
                                case QZONE:
                                    shareInfo = expand.qzone().build();
                                    break;
                                case QQ:
                                    shareInfo = expand.qq().build();
                                    break;
                                case WEIBO:
                                    shareInfo = expand.weibo().build();
                                    break;
                                case OTHER:
                                    shareInfo = expand.other().build();
                                    break;
                            }
                            // shareInfo stays null only for a type outside the six handled above;
                            // nothing is shared then, but the dialog is still dismissed.
                            if (shareInfo != null) {
                                shareService.share(
                                        ((IPageService) Framework.service("page_service")).getTopActivity(),
                                        shareInfo);
                            }
                            if (mShareDialog != null) {
                                mShareDialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();
        }
        mShareDialog.show();
    }

    public void setPlayerStateListener(PlayerStateListener listener) {
        playerStateListener = listener;
    }

    protected void onDisplayAnimatorUpdate(float value) {
        // value 1 means the controls are fully shown. The thin progress bar fades the opposite
        // way, so at 0.25 the controls have alpha 0.25 and the bar has 0.75. The top share button
        // fades only when showShare is set.
        layout_bottom.setAlpha(value);
        if (showShare) {
            share_top.setAlpha(value);
        }
        play.setAlpha(value);
        progressBar.setAlpha(1 - value);
    }

    private int dp2px(float dp) {
        // Rounds to the nearest pixel. For example, 1 dp at density 2.75 gives 2.75 + 0.5 = 3.25,
        // which becomes 3.
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    protected void showError() {
        // Hides every playback control and shows only the error layout; retry reverses this
        // through showContent.
        play.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        hideShareTopView();
        layout_bottom.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        layout_error.setVisibility(View.VISIBLE);
    }

    protected void showComplete() {
        // Same as showError, except the complete layout is shown, and replay reverses it.
        play.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        layout_bottom.setVisibility(View.GONE);
        hideShareTopView();
        progressBar.setVisibility(View.GONE);
        layout_complete.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        // Makes the spinner visible, but its alpha is still controlled by showProgress and
        // hideProgress, so it only shows during preparing or buffering.
        layout_error.setVisibility(View.GONE);
        layout_complete.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        showShareTopView();
        layout_bottom.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        // Uses alpha rather than visibility, so the visibility changes in showContent and
        // showError don't fight with the spinner's state.
        loading.startAnimation(loadingAnimation);
        loading.setAlpha(1f);
    }

    private void hideProgress() {
        loading.clearAnimation();
        loading.setAlpha(0f);
    }

    /**
     * Original geometry of each view, keyed by the view, filled in once after the first layout.
     */
    private HashMap<View, ViewRect> viewRectMap = new HashMap<>();
    /**
     * 视图放大缩小
     */
    private void scaleView(View v, float scale) {
        // The view's params must be MarginLayoutParams, or the cast fails. Sizes are scaled from
        // the recorded originals, not the current params, so repeated calls don't compound: a
        // recorded width of 40 with scale 1.5 gives 60. Nothing changes until a record exists.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        ViewRect rect = viewRectMap.get(v);
        if(params != null && rect != null) {
            params.width = (int) (rect.getWidth() * scale);
            params.height = (int) (rect.getHeight() * scale);
            params.leftMargin = (int) (rect.getLeftMargin() * scale);
            params.rightMargin = (int) (rect.getRightMargin() * scale);
            params.topMargin = (int) (rect.getTopMargin() * scale);
            params.bottomMargin = (int) (rect.getBottomMargin() * scale);
            v.setLayoutParams(params);
        }
    }

    private void updateState() {
        // Central refresh, called on state changes, seek bar changes and the one-second tick. It
        // chooses the overlay, the spinner, the play button state, the panel and the progress, and
        // informs playerStateListener. Its callbacks can therefore repeat every second.
        if (videoView == null) return;
        if (videoView.isComplete()) {
            if(playerStateListener != null) {
                playerStateListener.onComplete();
            }
            showComplete();
        } else {
            if (videoView.isStarted()) {
                if(playerStateListener != null) {
                    playerStateListener.onStart();
                }
                showContent();
            }
        }
        if (videoView.isPreparing()) {
            showProgress();
        } else {
            hideProgress();
        }
        // Any state other than actively playing marks the button unselected, fades the panel in so
        // the controls stay reachable, and reports onPause. That includes a player that has not
        // started.
        if (videoView.isStarted() && !videoView.isPaused() && !videoView.isComplete()) {
            play.setSelected(true);
            if(playerStateListener != null) {
                playerStateListener.onPlaying();
            }
        } else {
            play.setSelected(false);
            showPanel();
            if(playerStateListener != null) {
                playerStateListener.onPause();
            }
        }
        // The next tick is set for the next whole second. At position 12345 the delay is 1000 -
        // 345 = 655 ms, so it fires near 13000 and the time text changes on the second.
        // removeCallbacks keeps only one tick pending.
        long position = videoView.getCurrentPosition();
        updateProgressUI(position);
        if (videoView.isPlaying()) {
            hidePlaceholderImage();
            removeCallbacks(updateRunnable);
            postDelayed(updateRunnable, 1000L - position % 1000L);
        } else if(videoView.isStarted() == false) {
            showPlaceholderImage();
        }
        // Buffer percentage uses the same 0 to 100 scale as the progress set in updateProgressUI.
        seekBar.setSecondaryProgress(videoView.getBufferPercentage());
        progressBar.setSecondaryProgress(videoView.getBufferPercentage());
    }

    private void updateProgressUI(long position) {
        // During a drag, the bar and thin progress are not updated and the position text follows
        // the thumb instead. For example, duration 200000 with dragProgress 25 gives 50000 ms,
        // shown as "00:50".
        long duration = videoView.getDuration();
        text_duration.setText(getTimeText(duration));

        if (!isDragSeekBar) {
            text_position.setText(getTimeText(position));
            // Progress is a percentage of duration. For example, position 30000 of 60000 gives
            // 100 * 30000 / 60000 = 50. A duration of zero or less shows 0, which also avoids
            // dividing by zero before the duration is known.
            int progress = (duration <= 0) ? 0 : (int) (100 * position / duration);
            seekBar.setProgress(progress);
            progressBar.setProgress(progress);
        } else {
            long playPosition = duration * dragProgress / 100;
            text_position.setText(getTimeText(playPosition));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !enabled;
    }

    private void hidePanel() {
        // Fades out from play's current alpha, so a fade-in cut short reverses smoothly. enabled
        // becomes false at once, before the fade ends.
        if (disableHidePanel) return;
        enabled = false;
        float value = play.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(value, 0f);
        displayAnimator.start();
    }

    private void showPanel() {
        // Like hidePanel but toward alpha 1. It does not schedule a hide.
        enabled = true;
        float value = play.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(value, 1f);
        displayAnimator.start();
    }

    private void showPanelWhile() {
        // Shows the panel and schedules hideRunnable after 3 s, replacing any earlier pending
        // hide.
        enabled = true;
        float value = play.getAlpha();
        displayAnimator.cancel();
        displayAnimator.setFloatValues(value, 1f);
        displayAnimator.start();
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 3000L);
    }

    /**
     * Subclasses can override this to let the panel auto-hide before the first play click.
     */
    protected boolean disableHidePanelOnStart() {
        return true;
    }

    /**
     * Decides whether the top share button is shown and whether it fades with the panel.
     */
    boolean showShare = false;

    private void showShareTopView() {
        // Sets a fresh click listener each time, because hideShareTopView removes it.
        if (showShare) {
            share_top.setVisibility(VISIBLE);
            share_top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShare();
                }
            });
        } else {
            hideShareTopView();
        }
    }

    private void hideShareTopView() {
        share_top.setVisibility(GONE);
        share_top.setOnClickListener(null);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // This also fires for progress set from code, since fromUser is ignored. dragProgress only
        // matters while isDragSeekBar is true.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            dragProgress = progress;
            updateState();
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
            if (videoView != null && videoView.getDuration() > 0) {
                videoView.seekTo(dragProgress * videoView.getDuration() / 100);
            }
        }
    };

    private VDVideoView.OnStateListener stateListener = new VDVideoView.OnStateListener() {
        @Override
        public void beforeStateChange(VDVideoView.PlayStateParams from, VDVideoView.PlayStateParams to) {
        }

        @Override
        public void onStateChange(VDVideoView.PlayStateParams from, VDVideoView.PlayStateParams to) {
            updateState();
            // Enables seeking and re-applies the top share button once the player has been
            // prepared; before that the seek bar stays disabled.
            if (videoView != null && isAfterPrepared()) {
                seekBar.setEnabled(true);
                showShareTopView();
            } else {
                seekBar.setEnabled(false);
            }
            // Every state change schedules a hide after 2 s. It has no effect while
            // disableHidePanel is true.
            removeCallbacks(MediaPanel.this.hideRunnable);
            MediaPanel.this.postDelayed(MediaPanel.this.hideRunnable, 2000);
        }

        @Override
        public void onBufferingStart() {
            showProgress();
        }

        @Override
        public void onBufferingEnd() {
            hideProgress();
        }

        @Override
        public void onError(int code, int extra) {
            showError();
        }
    };

    private ValueAnimator.AnimatorUpdateListener showAnimationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            onDisplayAnimatorUpdate(value);
        }
    };

    /**
     * While isDragSeekBar is true, dragProgress holds the thumb's 0 to 100 value, which
     * updateProgressUI shows and onStopTrackingTouch seeks to.
     */
    private boolean isDragSeekBar = false;
    private int dragProgress = 0;

    /**
     * updateState re-posts this only while the video is playing, so the one-second loop stops on
     * its own once playback stops.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    /**
     * Posted by the seek bar touch handler, showPanelWhile and onStateChange, always after
     * removing any earlier copy.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePanel();
        }
    };

    /**===========================================播放器手势相关===============================================================*/
    private boolean gestureControlEnable;

    private View.OnTouchListener mPlayerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The gesture detector sees each event first. On ACTION_UP it commits a pending swipe
            // seek, hides the overlay texts and clears the volume and brightness baselines.
            // Returning false leaves the event unconsumed.
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_UP:
                    // Seeks only if a swipe chose a position different from the current one. The
                    // progress UI shows the target straight away.
                    if (slidePosition >= 0 && slidePosition != videoView.getCurrentPosition()) {
                        updateProgressUI(slidePosition);
                        if (videoView != null && videoView.getDuration() > 0) {
                            videoView.seekTo(slidePosition);
                        }
                        slidePosition = -1;
                    }
                    hideTouchView();
                    curVolume = -1;
                    curBrightness = -1;
                    break;
            }
            return false;
        }
    };

    private GestureDetector.OnGestureListener mPlayerGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // The direction and side are decided on the first scroll after each down, then kept for
        // the rest of the gesture.
        private boolean rightSide;
        private boolean horizontalScroll;
        private boolean firstScroll;

        @Override
        public boolean onDown(MotionEvent e) {
            firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //隐藏或显示控制panel
            if (enabled) {
                hidePanel();
            } else {
                showPanelWhile();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureControlEnable) {
                VDPlayerView playerView = getPlayerView();
                // Double taps before playback has started are consumed but do nothing.
                if (!playerView.isStarted()) {
                    return true;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                return true;
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (gestureControlEnable) {
                if (e1 == null || e2 == null) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                VDPlayerView playerView = getPlayerView();

                if (!playerView.isStarted() || playerView.isComplete()) {
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                float e1X = e1.getX();
                float deltaY = e1.getY() - e2.getY();
                float deltaX = e1X - e2.getX();
                if (firstScroll) {
                    // A tie counts as horizontal. The side is decided by where the finger first
                    // touched, compared with half the panel's width.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    rightSide = e1X > getWidth() * 0.5f;
                    firstScroll = false;
                }
                if (horizontalScroll) {//手势进度
                    // deltaX is the start X minus the current X, so a swipe to the right gives a
                    // positive percent (forward). The distance is measured from the start of the
                    // gesture, not from the last scroll event.
                    float percent = -deltaX / playerView.getWidth();
                    onProgressSlide(percent);
                } else {
                    // deltaY is the start Y minus the current Y, so swiping up gives a positive
                    // percent (louder or brighter).
                    float percent = deltaY / playerView.getHeight();
                    if (rightSide) {//手势声音
                        onVolumeSlide(percent);
                    } else {//手势亮度
                        onBrightnessSlide(percent);
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    /**手势滑动处理*/
    private void onProgressSlide(float percent) {
        // A swipe across the full player width moves by at most min(100 s, half the duration).
        // With duration 60000, the cap is 30000; percent 0.5 gives 15000, so from 20000 the target
        // is 35000. The result is kept between 0 and the duration.
        long position = getPlayerView().getCurrentPosition();
        long duration = getPlayerView().getDuration();
        long deltaMax = Math.min(100 * 1000, duration / 2);
        long delta = (long)(deltaMax * percent);

        slidePosition = delta + position;
        if (slidePosition > duration) {
            slidePosition = duration;
        } else if (slidePosition <= 0) {
            slidePosition = 0;
        }
        // The offset is truncated toward zero. A backward offset is negative and carries its own
        // minus sign, so only forward offsets get a "+" added.
        int offset = (int)((slidePosition - position) / 1000);
        String text;
        if (slidePosition > position) {
            text = getTimeText(slidePosition) + " / " + getTimeText(duration) + "\n+" + offset + "秒";
        }else {
            text = getTimeText(slidePosition) + " / " + getTimeText(duration) + "\n" + offset + "秒";
        }
        setFastForward(text);
    }

    private void setFastForward(String text) {
        // The touch overlay and the seek text are shown on demand; hideTouchView hides them all on
        // ACTION_UP.
        if (layout_touch.getVisibility() == View.GONE) {
            layout_touch.setVisibility(VISIBLE);
        }
        if (text_seek.getVisibility() == View.GONE) {
            text_seek.setVisibility(VISIBLE);
        }
        text_seek.setText(text);
    }

    private void setVolumeInfo(int volume) {
        if (layout_touch.getVisibility() == View.GONE) {
            layout_touch.setVisibility(VISIBLE);
        }
        if (text_volume.getVisibility() == View.GONE) {
            text_volume.setVisibility(VISIBLE);
        }
        // Integer percent of the maximum: volume 7 of 15 gives 700 / 15 = 46%.
        text_volume.setText(volume * 100 / mMaxVolume + "%");
    }

    private void setBrightnessInfo(float percent) {
        if (layout_touch.getVisibility() == View.GONE) {
            layout_touch.setVisibility(VISIBLE);
        }
        if (text_brightness.getVisibility() == View.GONE) {
            text_brightness.setVisibility(VISIBLE);
        }
        int brightnessPercent = (int)(percent * 100);
        String text = brightnessPercent + "%";
        text_brightness.setText(text);
    }

    private void hideTouchView() {
        // Each text is hidden with the container, so the next gesture shows only the text it uses.
        if (layout_touch.getVisibility() == View.VISIBLE) {
            text_seek.setVisibility(GONE);
            text_volume.setVisibility(GONE);
            text_brightness.setVisibility(GONE);
            layout_touch.setVisibility(GONE);
        }
    }

    private void onVolumeSlide(float percent) {
        // The stream volume is read only on the first event of a swipe. Later events add an offset
        // to that baseline, not to the last value set.
        if (curVolume == -1) {
            curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (curVolume < 0) curVolume = 0;
        }

        // Example: max 15, baseline 5, percent 0.4 gives 6 + 5 = 11. The result is kept between 0
        // and max.
        int index = (int)(percent * mMaxVolume) + curVolume;
        if (index > mMaxVolume) index = mMaxVolume;
        else if (index < 0) index = 0;

        // 变更声音
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 显示音量
        setVolumeInfo(index);
    }

    private void onBrightnessSlide(float percent) {
        // Changes the brightness of the top activity's window, which comes from the page service.
        Window window = ((IPageService)(Framework.service("page_service"))).getTopActivity().getWindow();
        if (curBrightness < 0) {
            curBrightness = window.getAttributes().screenBrightness;
            // A negative window brightness means no override is set, so the swipe starts from 0.5.
            if (curBrightness < 0) {
                curBrightness = 0.5f;
            } else if (curBrightness < 0.01f) {
                curBrightness = 0.01f;
            }
        }
        WindowManager.LayoutParams lpa = window.getAttributes();
        // Baseline plus the swipe fraction, kept between 0.01 and 1.0: 0.5 + 0.3 gives 0.8, shown
        // as "80%".
        lpa.screenBrightness = curBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        setBrightnessInfo(lpa.screenBrightness);
        window.setAttributes(lpa);
    }

    private String getTimeText(long duration) {
        // Minutes are not folded into hours: 3725000 ms gives 62 minutes and 5 seconds, shown as
        // "62:05". Negative input shows "00:00".
        if (duration < 0) duration = 0;
        long seconds = duration % 60000L / 1000L;
        long minute = duration / 60000L;
        return String.format(Locale.getDefault(), "%02d:%02d", minute, seconds);
    }

    /**
     * When set, this replaces the built-in share dialog.
     */
    public interface ShareListener {
        void onShare();
    }

    /**
     * Called from updateState, so each callback can repeat on every tick; while playing, onStart
     * and onPlaying fire on each one.
     */
    public interface PlayerStateListener {
        void onPlaying();
        void onPause();
        void onStart();
        void onComplete();
    }
}
