/*
 * Plays one video URL from the intent in a portrait screen, with the app bar on top and a seek bar
 * at the bottom that auto-hide while playing. onCreate reads the extras, wires the listeners and
 * calls playVideo. The prepared callback starts playback, fills in the total time and starts a
 * Timer that posts MESSAGE_SEEK_UPDATE to mHandler once a second, so the seek bar and time label
 * are updated on the handler's thread. The touch listener, seek bar, play button and hideRunnable
 * share mHandler and route bar visibility through showOrHide. Completion finishes the activity,
 * and onDestroy cancels the timer and empties the handler queue.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvolin.lib.design.widget.appbar.Topbar;
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity;
import com.fenvolin.jalbelor.video.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * 美拍视频播放 activity
 */
public class MeipaiVideoPlayActivity extends BaseCompatActivity implements View.OnClickListener {

    @BindView(com.fenvolin.jalbelor.video.R.id.play_video)
    FullScreenVideoView mVideoView;
    @BindView(R.id.play_btn)
    ImageView mPlay;
    @BindView(R.id.bottom_layout)
    View mBottomView;
    @BindView(R.id.seekbar)
    SeekBar mSeekBar;
    @BindView(R.id.play_time)
    TextView mPlayTime;
    @BindView(R.id.total_time)
    TextView mDurationTime;

    /**
     * Set to the app bar in onAppBarCreated rather than bound. The touch listener and showOrHide
     * read it, so it must be assigned before the first touch.
     */
    View mTopView;
    /**
     * Created in onPrepared, so it stays null if preparation never finishes.
     */
    Timer timer;

    private String mVideoUrl;

    private static final int MESSAGE_SEEK_UPDATE = 0x1;
    private static final int MESSAGE_HIDE_SHOW_TOP_BOTTOM_VIEW = 0x2;
    /**
     * Delay in milliseconds before visible bars hide themselves while the video plays.
     */
    private static final int HIDE_TIME = 2500;

    /**
     * Created with the activity, so it handles messages on that thread. The Timer thread therefore
     * only sends messages, and the view updates happen here.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEEK_UPDATE:
                    if (mVideoView.getCurrentPosition() > 0) {
                        mPlayTime.setText(formatTime(mVideoView.getCurrentPosition()));
                        // Progress is a percentage of the duration. For example, position 30000 of
                        // duration 120000 gives 30000*100/120000 = 25. A duration of zero gives 0
                        // instead of dividing by zero.
                        int progress = mVideoView.getDuration() > 0 ? mVideoView.getCurrentPosition() * 100 / mVideoView.getDuration() : 0;
                        mSeekBar.setProgress(progress);
                        // Within the last 100 ms the label and bar are reset to 00:00 and 0, the
                        // same values the completion listener sets.
                        if (mVideoView.getCurrentPosition() > mVideoView.getDuration() - 100) {
                            mPlayTime.setText("00:00");
                            mSeekBar.setProgress(0);
                        }
                        // Buffering is drawn on the same 0–100 scale as secondary progress.
                        mSeekBar.setSecondaryProgress(mVideoView.getBufferPercentage());
                    } else {
                        // Before playback has advanced, the position is 0, so zeros are shown.
                        mPlayTime.setText("00:00");
                        mSeekBar.setProgress(0);
                    }
                    break;
                case MESSAGE_HIDE_SHOW_TOP_BOTTOM_VIEW:
                    showOrHide();
                    break;
            }
        }
    };


    @Override
    public void onAppBarCreated(AppBarLayout appBarLayout, Topbar topbar, Bundle savedInstanceState) {
        super.onAppBarCreated(appBarLayout, topbar, savedInstanceState);

        mTopView = appBarLayout;
        // The app bar gets a semi-transparent background so the video shows through it.
        appBarLayout.setBackgroundColor(Color.parseColor("#50000000"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Read before playVideo, which hands it to setVideoPath.
        mVideoUrl = getIntent().getStringExtra("video_url");

        mPlay.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        String title = getIntent().getStringExtra("video_title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            // Fallback title used when the intent has no title or an empty one.
            setTitle("美拍视频");
        }

        playVideo();
    }

    private void playVideo() {
        mVideoView.setVideoPath(mVideoUrl);
        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mPlayer) {

                MeipaiVideoPlayActivity.this.findViewById(R.id.video_loading).setVisibility(View.GONE);

                MeipaiVideoPlayActivity.this.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

                mVideoView.setVideoWidth(mPlayer.getVideoWidth());
                mVideoView.setVideoHeight(mPlayer.getVideoHeight());
                mVideoView.start();
                mPlay.setVisibility(View.GONE);
                // The pending hide is removed before posting, so at most one auto-hide is queued.
                mHandler.removeCallbacks(hideRunnable);
                mHandler.postDelayed(hideRunnable, HIDE_TIME);

                mDurationTime.setText(formatTime(mVideoView.getDuration()));

                // The first tick fires at once and the next ones every 1000 ms.
                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MESSAGE_SEEK_UPDATE);
                    }
                }, 0, 1000);
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                MeipaiVideoPlayActivity.this.findViewById(R.id.video_loading).setVisibility(View.GONE);
                // Returning false leaves the error unhandled by this listener. Only the loading
                // indicator is hidden here.
                return false;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                mPlay.setVisibility(View.VISIBLE);
                mPlayTime.setText("00:00");
                mSeekBar.setProgress(0);
                // Playback ending closes the screen after the controls are reset.
                MeipaiVideoPlayActivity.this.finish();
            }
        });
        mVideoView.setOnTouchListener(mTouchListener);
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap while the bars are shown toggles playback. Pausing cancels the
                    // auto-hide so the bars stay up, and resuming arms it again. A tap while they
                    // are hidden only shows them.
                    if (mTopView.getVisibility() == View.VISIBLE) {
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            mPlay.setVisibility(View.VISIBLE);
                            mHandler.removeCallbacks(hideRunnable);
                        } else {
                            mVideoView.start();
                            mPlay.setVisibility(View.GONE);
                            mHandler.removeCallbacks(hideRunnable);
                            mHandler.postDelayed(hideRunnable, HIDE_TIME);
                        }
                    } else {
                        showOrHide();
                    }
                    break;
            }
            // Every event is consumed, including ACTION_DOWN, so the view keeps receiving the rest
            // of the gesture, up to ACTION_UP.
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when the video was never prepared. Cancelling it stops new seek-update
        // messages, and the queue is then cleared.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mHandler.removeMessages(0);
        //移除队列中的所有消息和回调
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Formats milliseconds as minutes:seconds. UTC keeps the local offset out of the epoch-based
     * Date, so 125000 becomes 02:05.
     */
    final String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(time);
        return formatter.format(date);
    }

    private SeekBar.OnSeekBarChangeListener
            mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(SeekBar bar) {
            // Auto-hide is cancelled while the user drags. Ending the drag does not arm it again.
            mHandler.removeCallbacks(hideRunnable);
        }

        public void onProgressChanged(SeekBar bar, int progress,
                                      boolean fromuser) {
            logger.d("onProgressChanged fromUser:" + fromuser + ", isPlaying:" + mVideoView.isPlaying());
            if (fromuser && mVideoView.isPlaying()) {
                // This reverses the percentage used for display. Progress 25 of a 120000 ms
                // duration seeks to 25*120000/100 = 30000. A seek happens only for user changes
                // while playing.
                int position = progress * mVideoView.getDuration() / 100;
                mVideoView.seekTo(position);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                // The play button toggles playback without changing the auto-hide schedule.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlay.setVisibility(View.VISIBLE);
                } else {
                    mVideoView.start();
                    mPlay.setVisibility(View.GONE);
                }
                break;
        }
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            showOrHide();
        }
    };

    private void showOrHide() {

        // Hides only when the bars are up and the video is playing. In every other case, both bars
        // are shown.
        if (mTopView.getVisibility() == View.VISIBLE && mVideoView.isPlaying()) {
            mTopView.clearAnimation();
            Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.mn_video_option_leave_from_top);
            topAnim.setAnimationListener(new AnimationEndAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    // GONE is set when the animation ends, so the leave animation stays visible
                    // until it finishes.
                    mTopView.setVisibility(View.GONE);
                }
            });
            mTopView.startAnimation(topAnim);

            mBottomView.clearAnimation();
            Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.mn_video_option_leave_from_bottom);
            bottomAnim.setAnimationListener(new AnimationEndAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    mBottomView.setVisibility(View.GONE);
                }
            });
            mBottomView.startAnimation(bottomAnim);
        } else {
            mTopView.setVisibility(View.VISIBLE);
            // Any running animation is cleared first, so a hide still in progress cannot set the
            // view to GONE after it is shown.
            mTopView.clearAnimation();
            Animation topAnim = AnimationUtils.loadAnimation(this, R.anim.mn_video_option_entry_from_top);
            mTopView.startAnimation(topAnim);

            mBottomView.setVisibility(View.VISIBLE);
            mBottomView.clearAnimation();
            Animation bottomAnim = AnimationUtils.loadAnimation(this, R.anim.mn_video_option_entry_from_bottom);
            mBottomView.startAnimation(bottomAnim);

            mHandler.removeCallbacks(hideRunnable);
            // Auto-hide is armed only while playing, so bars shown over a paused video stay up.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(hideRunnable, HIDE_TIME);
            }
        }
    }

    /**
     * Listener whose methods do nothing, so the animation listeners above override only
     * onAnimationEnd.
     */
    class AnimationEndAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
