/*
 * Tracks where every bound player view sits on screen and passes that to a subclass hook once per
 * frame. Attaching a bound view adds it to a static list and registers shared draw and pre-draw
 * listeners. Each draw marks the frame dirty, and the next pre-draw re-sorts the list when needed
 * and calls calculateFrame on every controller, highest priority first. calculateFrame reads the
 * global visible rectangle, derives scroll speed and hands both to onMoveStateUpdate. Playback
 * positions are cached per URI in a static map that all controllers share, so one view can resume
 * where another with the same URI left off.
 */
package com.jalnelix.android.lib.vdplayer.view.player;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;

import com.jalnelix.android.lib.vdplayer.view.VDVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 封装一些播放相关的状态
 */
public abstract class BasePlayLogicController implements View.OnAttachStateChangeListener, VDVideoView.OnDataSourceChangeListener, VDVideoView.OnSeekListener, VDVideoView.OnStateListener, PlayLogicController {

    // -----------------------------------
    // 全局生命周期记录（控制排序及计算器的回调）
    // -----------------------------------
    private static Map<String, Long> positionCache = new HashMap<>();
    /**
     * Attached views with a bound controller, sorted ascending by comparator so the
     * highest-priority view ends up last; static, so it spans every controller.
     */
    private static List<VDPlayerView> playerViewList = new ArrayList<>();
    /**
     * Set on every draw and cleared by the first pre-draw after it, so views sharing these
     * listeners recompute at most once per frame; starts true so the first pre-draw runs.
     */
    private static boolean isFrameDirty = true;
    /**
     * Raised whenever a sort key may have changed, so the list is re-sorted only on the next dirty
     * frame rather than on every frame.
     */
    private static boolean isSortDirty = true;
    private static ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (isFrameDirty) {
                isFrameDirty = false;
                if (isSortDirty) {
                    isSortDirty = false;
                    Collections.sort(playerViewList, comparator);
                }
                // Walks from the end because the comparator puts the most recently played,
                // visible, upper-most view last, so its onMoveStateUpdate runs before the others'.
                for (int i = playerViewList.size() - 1; i >= 0; i--) {
                    VDPlayerView playerView = playerViewList.get(i);
                    if (playerView.getCurrentLogicController() instanceof BasePlayLogicController) {
                        ((BasePlayLogicController)playerView.getCurrentLogicController()).calculateFrame();
                    }
                }
            }
            return true;
        }
    };
    private static ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            isFrameDirty = true;
        }
    };
    /**
     * Views without a BasePlayLogicController compare as lower, so they gather at the start of the
     * list and are visited last.
     */
    private static Comparator<VDPlayerView> comparator = new Comparator<VDPlayerView>() {
        @Override
        public int compare(VDPlayerView o1, VDPlayerView o2) {
            BasePlayLogicController controller1 = o1.getCurrentLogicController() instanceof BasePlayLogicController ? (BasePlayLogicController)o1.getCurrentLogicController() : null;
            BasePlayLogicController controller2 = o2.getCurrentLogicController() instanceof BasePlayLogicController ? (BasePlayLogicController)o2.getCurrentLogicController() : null;
            if (controller1 != null && controller2 != null) {
                return controller1.compare(controller2);
            } else {
                int c1 = controller1 == null ? 0 : 1;
                int c2 = controller2 == null ? 0 : 1;
                return c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
            }
        }
    };

    // ----------------------------
    // 播放逻辑回调
    // -----------------------------
    // 用于控制播放的view
    private VDPlayerView bindPlayerView;

    // view移动速度
    private float moveSpeedX = 0;
    /**
     * Speeds are in pixels per second, taken from the visible rectangle's edges; both stay 0 until
     * two samples more than 5 ms apart exist.
     */
    private float moveSpeedY = 0;

    // 最近一次的可见区域
    private Rect lastVisibleRect = new Rect();
    private boolean lastFrameVisible = false;

    // 最后一次播放状态的时间
    protected long lastPlayTime = 0;


    // ---------------------------------
    // 外部使用的字段
    // ---------------------------------

    /**
     * 当前移动的速度
     */
    public float getMoveSpeedX() {
        return moveSpeedX;
    }

    public float getMoveSpeedY() {
        return moveSpeedY;
    }

    /**
     * 获取绑定的播放界面
     */
    public VDPlayerView getBindPlayerView() {
        return bindPlayerView;
    }

    /**
     * 获取最近的可见矩形
     */
    public Rect getLastVisibleRect() {
        return lastVisibleRect;
    }

    /**
     * 最近一帧是否可见
     */
    public boolean isLastFrameVisible() {
        return lastFrameVisible;
    }

    @Override
    public void bind(VDPlayerView playerView) {
        if (bindPlayerView != null) {
            unBind(bindPlayerView);
        }
        bindPlayerView = playerView;
        playerView.addOnAttachStateChangeListener(this);
        playerView.addStateListener(this);
        playerView.addOnSeekListener(this);
        playerView.addOnDataSourceChangeListener(this);

        // The attach callback only fires on later attaches, so a view that is already attached is
        // registered here directly.
        if (ViewCompat.isAttachedToWindow(playerView)) {
            addFrameListener(playerView);
        }
    }

    @Override
    public void unBind(VDPlayerView playerView) {
        // Ignores null or a view this controller isn't bound to, so a stale unbind can't strip
        // another view's listeners.
        if (bindPlayerView != playerView || playerView == null) {
            return ;
        }
        playerView.removeOnAttachStateChangeListener(this);
        playerView.removeStateListener(this);
        removeFrameListener(playerView);
        playerView.removeOnSeekListener(this);
        playerView.removeOnDataSourceChangeListener(this);
        bindPlayerView = null;
        // The next bound view starts from an invisible, empty state rather than the old view's
        // geometry.
        lastFrameVisible = false;
        lastVisibleRect.set(0, 0, 0, 0);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (bindPlayerView == null) {
            throw new IllegalArgumentException("should not run here, view: " + v);
        }
        addFrameListener(bindPlayerView);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (bindPlayerView == null) {
            throw new IllegalStateException("should not run here, view: " + v);
        }
        removeFrameListener(bindPlayerView);
    }

    @Override
    public void onSeek(VDVideoView source, long position) {
    }

    /**
     * 保存当前播放进度
     */
    public void saveCurPosition() {
        VDPlayerView player = getBindPlayerView();
        if (player == null) {
            return ;
        }
        if (player.getVideoUri() != null) {
            long cur = player.getCurrentPosition();
            Uri uri = player.getVideoUri();
            // A nonzero position is stored unless the state is COMPLETE; COMPLETE drops the entry
            // so a finished video starts over; position 0 in any other state leaves the entry
            // untouched.
            if (uri != null && cur != 0 && player.getState() != VDVideoView.PlayStateParams.COMPLETE) {
                positionCache.put(uri.toString(), cur);
            } else if (uri != null && player.getState() == VDVideoView.PlayStateParams.COMPLETE) {
                positionCache.remove(uri.toString());
            }
        }
    }

    /**
     * Returns -1 when there is no view, URI or cache entry; with consume true the entry is removed
     * so a saved position is restored only once.
     */
    public long getLastSavePosition(boolean consume) {
        VDPlayerView player = getBindPlayerView();
        if (player == null) {
            return -1;
        }
        if (player.getVideoUri() == null) {
            return -1;
        }
        String uri = player.getVideoUri().toString();
        Long pos = positionCache.get(uri);
        if (pos == null) {
            return -1;
        }
        if (consume) {
            positionCache.remove(uri);
        }
        return pos;
    }

    public void clearLastSavePositon() {
        VDPlayerView player = getBindPlayerView();
        if (player == null) {
            return ;
        }
        if (player.getVideoUri() == null) {
            return ;
        }
        String uri = player.getVideoUri().toString();
        positionCache.remove(uri);
    }

    /**
     * 更新view位置信息
     */
    protected void calculateFrame() {
        VDPlayerView playerView = bindPlayerView;
        if (playerView != null) {
            boolean preVisible = lastFrameVisible;
            int preTop = lastVisibleRect.top;
            int preLeft = lastVisibleRect.left;
            // getGlobalVisibleRect fills the rectangle with the clipped on-screen part of the view
            // and reports whether any part is visible.
            lastFrameVisible = playerView.getGlobalVisibleRect(lastVisibleRect);
            // Visibility, top and left are the comparator's keys, so a change in any of them asks
            // for a re-sort on the next frame.
            if (preVisible != lastFrameVisible || preTop != lastVisibleRect.top || preLeft != lastVisibleRect.left) {
                isSortDirty = true;
            }
            updateVelocity();
            onMoveStateUpdate(moveSpeedX, moveSpeedY, lastFrameVisible, lastVisibleRect);
        }
    }

    private long tmpPreTime = 0;
    private int tmpPreTop = 0;
    private int tmpPreLeft = 0;
    private int tmpPreRight = 0;
    private int tmpPreBottom = 0;

    protected abstract void onMoveStateUpdate(float moveX, float moveY, boolean visible, Rect visibleRect);

    @Override
    public void onDataSourceChange(Uri oldDataSource, Uri dataSource) {
        this.lastPlayTime = 0;
        isSortDirty = true;
    }

    @Override
    public void onStateChange(VDVideoView.PlayStateParams oldState, VDVideoView.PlayStateParams newState) {
        if (newState.isPlaying()) {
            // Stamping the time on entering a playing state sorts this view ahead of every view
            // that played earlier.
            this.lastPlayTime = AnimationUtils.currentAnimationTimeMillis();
            isSortDirty = true;
        }
    }

    /**
     * Positive means this controller is handled before another: a later lastPlayTime wins; on a
     * tie, visible beats hidden, then smaller top, then smaller left. Example: both unplayed and
     * visible, tops 100 and 200: the view at 100 returns 1, sorts later in the list and is visited
     * first.
     */
    protected int compare(BasePlayLogicController another) {
        long oLastPlayTime = another.lastPlayTime;
        if (this.lastPlayTime == oLastPlayTime) {
            if (this.lastFrameVisible != another.lastFrameVisible) {
                return this.lastFrameVisible ? 1 : -1;
            } else {
                // y值小的在上面
                int top1 = lastVisibleRect == null ? Integer.MIN_VALUE + 1 : lastVisibleRect.top;
                int left1 = lastVisibleRect == null ? Integer.MIN_VALUE + 1 : lastVisibleRect.left;
                int top2 = another.lastVisibleRect == null ? Integer.MIN_VALUE + 1 : another.lastVisibleRect.top;
                int left2 = another.lastVisibleRect == null ? Integer.MIN_VALUE + 1 : another.lastVisibleRect.left;
                if (top1 == top2) {
                    return left1 < left2 ? 1 : (left1 == left2 ? 0 : -1);
                } else {
                    return top1 < top2 ? 1 : (top1 == top2 ? 0 : -1);
                }
            }
        } else {
            // 最新播放的在上面
            return this.lastPlayTime > oLastPlayTime ? 1 : -1;
        }
    }

    private void updateVelocity() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first sample (tmpPreTime 0) and samples within 5 ms keep the old speed, which avoids
        // spikes from tiny intervals; the sample is still stored below.
        if (tmpPreTime != 0 && now - tmpPreTime > 5) {
            int diffX = lastVisibleRect.left - tmpPreLeft;
            // When a view is clipped at the left or top, that visible edge stays pinned while the
            // opposite edge moves, so the opposite edge is the fallback.
            if (diffX == 0) {
                diffX = lastVisibleRect.right - tmpPreRight;
            }
            int diffY = lastVisibleRect.top - tmpPreTop;
            if (diffY == 0) {
                diffY = lastVisibleRect.bottom - tmpPreBottom;
            }
            // Example: top moves from 300 to 270 over 16 ms, so diffY is -30 and moveSpeedY is -30
            // * 1000 / 16 = -1875 px/s.
            moveSpeedX = diffX * 1000f / (now - tmpPreTime);
            moveSpeedY = diffY * 1000f / (now - tmpPreTime);
        }
        tmpPreTime = now;
        tmpPreTop = lastVisibleRect.top;
        tmpPreBottom = lastVisibleRect.bottom;
        tmpPreLeft = lastVisibleRect.left;
        tmpPreRight = lastVisibleRect.right;
    }

    /**
     * 增加全局定制的监听器
     * @param view
     */
    private static void addFrameListener(VDPlayerView view) {
        // Adding a view dirties the sort so its place is computed on the next frame.
        playerViewList.add(view);
        isSortDirty = true;
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        view.getViewTreeObserver().addOnDrawListener(drawListener);
    }

    private static void removeFrameListener(VDPlayerView view) {
        playerViewList.remove(view);
        view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        view.getViewTreeObserver().removeOnDrawListener(drawListener);
    }

}
