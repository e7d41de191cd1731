/*
 * Turns the base class's per-frame position reports into auto-play, auto-pause, auto-prepare and
 * resume-from-saved-position behaviour. onMoveStateUpdate starts a slow-moving, mostly visible
 * view and pauses one that leaves the screen. onStateChange saves progress every second while
 * playing and seeks to the cached position on start. It also keeps one static weak reference to
 * the playing view, so that starting another view pauses it. isAutoPause marks pauses made by this
 * logic, the only paused state auto-play will resume.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.lang.ref.WeakReference;

/**
 * 处理用户自动播放，自动续播逻辑
 */
public final class DefaultPlayLogicController extends BasePlayLogicController {

    /**
     * 低于该移动速度时才自动播放
     */
    private float autoPlayMinVelocity;

    /**
     * 可以自动播放时可见的最小比例
     */
    private float autoPlayVisibleAreaRatio = 0.5f;
    /**
     * 是否自动播放
     */
    private boolean autoPlay;

    /**
     * 是否自动准备播放
     */
    private boolean autoPrepare = false;

    /**
     * 是否自动续播
     */
    private boolean autoSeek = true;

    /**
     * 是否是自动停止播放
     */
    private boolean isAutoPause = false;

    private boolean playUnique = true;
    private boolean mNeedMoveAutoPlay = true;

    /**
     * Scaled by screen density in the constructor: at density 3 the threshold is 300 px/s.
     */
    private static final int MIN_VELOCITY = 100;

    /**
     * Weak so the static field doesn't keep a view alive; shared by all instances to track the
     * single view allowed to play when playUnique is on.
     */
    private static WeakReference<VDPlayerView> sCurrentPlayerView;

    public DefaultPlayLogicController(Context context) {
        this.autoPlayMinVelocity = context.getResources().getDisplayMetrics().density * MIN_VELOCITY;
    }

    /**
     * Saves the position and reposts itself every second while playing; the chain ends on the
     * first run after playback stops or the view is unbound.
     */
    private Runnable saveRunnable = new Runnable() {

        @Override
        public void run() {
            VDPlayerView player = getBindPlayerView();
            if (player == null) {
                return ;
            }
            if (!player.getState().isPlaying()) {
                return ;
            }
            saveCurPosition();
            player.postDelayed(this, 1000);
        }
    };

    /**自动播放允许的最大移动速度*/
    public float getAutoPlayMinVelocity() {
        return autoPlayMinVelocity;
    }

    /**自动播放允许的最大移动速度*/
    public void setAutoPlayMinVelocity(float autoPlayMinVelocity) {
        this.autoPlayMinVelocity = autoPlayMinVelocity;
    }

    public float getAutoPlayVisibleAreaRatio() {
        return autoPlayVisibleAreaRatio;
    }

    public void setAutoPlayVisibleAreaRatio(float autoPlayVisibleAreaRatio) {
        this.autoPlayVisibleAreaRatio = autoPlayVisibleAreaRatio;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * 是否滑动到该区域自动播放（需要设置宽高信息）
     * @param autoPlay
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        VDPlayerView playerView = getBindPlayerView();
        if (playerView != null) {
            // Triggers a redraw so the next pre-draw pass re-runs onMoveStateUpdate with the new
            // setting.
            playerView.postInvalidate();
        }
    }

    public boolean isAutoPrepare() {
        return autoPrepare;
    }

    /**
     * 是否自动准备播放
     * @param autoPrepare
     */
    public void setAutoPrepare(boolean autoPrepare) {
        this.autoPrepare = autoPrepare;
    }

    public boolean isAutoSeek() {
        return autoSeek;
    }

    /**
     * 是否进行进度保存，从set时开始
     * @param autoSeek
     */
    public void setAutoSeek(boolean autoSeek) {
        this.autoSeek = autoSeek;
    }

    public boolean isPlayUnique() {
        return playUnique;
    }

    /**
     * 是否只能播放一个，默认开启
     * @param playUnique
     */
    public void setPlayUnique(boolean playUnique) {
        this.playUnique = playUnique;
    }

    public void setMoveAutoPlay(boolean mNeedMoveAutoPlay) {
        this.mNeedMoveAutoPlay = mNeedMoveAutoPlay;
    }

    @Override
    public void beforeStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {
    }

    @Override
    public void onSeek(VDVideoView source, long position) {
        super.onSeek(source, position);
        // Keeps the cache in step with jumps so a later resume lands at the new position.
        saveCurPosition();
    }

    @Override
    protected void onMoveStateUpdate(float moveX, float moveY, boolean visible, Rect visibleRect) {

        VDPlayerView playerView = getBindPlayerView();
        if (playerView == null) {
            return ;
        }
        if (!autoPlay || playerView.isHasError() || !mNeedMoveAutoPlay) {
            return ;
        }
        // Area is computed in float so large sizes don't overflow int. With ratio 0.5, a 400x300
        // view needs more than 60000 visible pixels: 400x151 passes, 400x150 does not.
        boolean visibleNow = visible && ((float) visibleRect.width() * visibleRect.height() > (float) playerView.getWidth() * playerView.getHeight() * autoPlayVisibleAreaRatio)
                && playerView.getWindowVisibility() == View.VISIBLE;
        if (visibleNow) {

            WeakReference<VDPlayerView> holderRef = sCurrentPlayerView;
            VDPlayerView curPlayerview = holderRef == null ? null : holderRef.get();

            boolean startNow;
            // A view the user paused stays paused; only stopped views or ones paused by this logic
            // are started.
            if (playerView.isStopped() || (playerView.isPaused() && isAutoPause)) {
                startNow = true; // 需要考虑isAutoPause的情况
            } else {
                startNow = false;
            }

            // 条件一：当前没有视频播放
            // 条件二：虽然有播放视频，但是它没有进行播放
            if (startNow && curPlayerview != null && curPlayerview != playerView && !curPlayerview.isStopped() && !curPlayerview.isPaused() && !curPlayerview.isComplete()) {
                startNow = false;
            }

            // Auto-start also waits until the faster axis is below the threshold, so views flung
            // past during a scroll are not started.
            float velocity = Math.max(Math.abs(moveX), Math.abs(moveY));
            if (startNow && velocity < autoPlayMinVelocity) {
                playerView.start(false);
            }

        } else if (!playerView.isPaused()) {
            // Only a pause of a started view is marked automatic, so it can be resumed when it
            // scrolls back into view.
            if (playerView.isStarted()) {
                playerView.pause(false);
                isAutoPause = true;
            } else {
                playerView.pause(true);
            }
        }
    }

    @Override
    public void onStateChange(final VDVideoView.PlayStateParams oldState, final VDVideoView.PlayStateParams newState) {
        super.onStateChange(oldState, newState);

        final VDPlayerView playerView = getBindPlayerView();
        if (playerView == null) {
            // With no bound view the auto-pause mark is simply cleared.
            isAutoPause = false;
            return ;
        }

        // 待进行进度统计
        if (newState.isSeek()) {
            saveCurPosition();
        }

        if (newState.isPlaying()) {
            // Removing first keeps a single save chain running even when playing states repeat.
            playerView.removeCallbacks(saveRunnable);
            playerView.post(saveRunnable);
        }

        // Restores the saved position on entry into active playback, but not when resuming from a
        // user pause or after completion. The entry is consumed so it is used once, 0 or the
        // current position is skipped, and the seek is posted to run after this callback.
        if (autoSeek && newState.isStarted() && !newState.isComplete() && !newState.isPause() &&
                (!oldState.isPause() || isAutoPause) && !oldState.isComplete()) {
            final long prePosition = getLastSavePosition(true);
            if (prePosition > 0 && prePosition != playerView.getCurrentPosition()) {
                playerView.post(new Runnable() {
                    @Override
                    public void run() {
                        playerView.seekTo(prePosition);
                    }
                });
            }
        }

        // Entering SET_DATA, SUR_CRET or IDLE, or actually starting below, clears the
        // automatic-pause mark.
        if (newState == VDVideoView.PlayStateParams.SET_DATA || newState == VDVideoView.PlayStateParams.SUR_CRET || newState == VDVideoView.PlayStateParams.IDLE) {
            isAutoPause = false;
        }

        if (newState.isStarted() && !newState.isPause()) {
            isAutoPause = false;
        }

        // Prepares by starting and immediately pausing on a later loop turn, marked automatic so
        // auto-play may resume it; skipped if by then it has started or is detached.
        if (autoPrepare && !playerView.isHasError() && (newState == VDVideoView.PlayStateParams.SET_DATA || newState == VDVideoView.PlayStateParams.SUR_CRET || newState == VDVideoView.PlayStateParams.CAN_START)) {
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!playerView.isStarted() && playerView.attachedToWindow()) {
                        playerView.start();
                        playerView.pause();
                        isAutoPause = true;
                    }
                }
            });
        }

        checkMultiPlayer(playerView);


        // Drops any cached position for a finished video so it starts from the beginning next
        // time.
        if (playerView.isComplete()) {
            getLastSavePosition(true);
        }
    }



    /**
     * With playUnique on, a view that starts playing pauses the recorded one, marks that view's
     * default controller auto-paused, and becomes the recorded view; a view that stops clears the
     * record only if it is the recorded one.
     */
    private void checkMultiPlayer(VDPlayerView playerView) {
        if (!playUnique) {
            return;
        }
        if (playerView.isPlaying() || (playerView.isStarted() && !playerView.isPaused())) {
            WeakReference<VDPlayerView> lastRef = sCurrentPlayerView;
            VDPlayerView last = lastRef == null ? null : lastRef.get();
            if (last != null && last != playerView && last.isStarted() && !last.isPaused()) {
                last.pause();
                last.getDefaultLogicController().isAutoPause = true;
            }
            if (last != playerView) {
                sCurrentPlayerView = new WeakReference<>(playerView);
            }
        } else {
            WeakReference<VDPlayerView> lastRef = sCurrentPlayerView;
            VDPlayerView last = lastRef == null ? null : lastRef.get();
            if (last == playerView) {
                sCurrentPlayerView = null;
            }
        }
    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingEnd() {

    }

    @Override
    public void onError(int what, int extra) {

    }


}
