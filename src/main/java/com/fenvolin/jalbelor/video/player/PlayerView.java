/*
 * Frame layout that stacks a video view under a replaceable control panel and drives playback
 * around them. State callbacks and pause save the position into MediaManager, and start restores
 * it. Starting one view pauses the view MediaManager holds as current. A pre-draw listener,
 * registered while attached, pauses playback and disables the panel when under half the view is on
 * screen, and detaching stops it. An optional aspect ratio rewrites the measured size.
 */
package com.fenvolin.jalbelor.video.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fenvolin.lib.log.Logger;
import com.qualator.framework.annotation.Export;

@Export
public class PlayerView extends FrameLayout {
    /**
     * Set by onError. Cleared by a new data source, a start that goes ahead, or a change into any
     * state but CAN_START, SET_DATA, IDLE or SUR_CRET. While set, updateState does nothing and
     * start without ignoreError returns early.
     */
    private boolean hasError = false;
    private IjkVideoView videoView;

    private IMediaPanel mediaPanel;

    private ViewOptions viewOptions;

    /**
     * Reused buffer for getGlobalVisibleRect so each pre-draw pass allocates nothing.
     */
    private Rect visibleRect = new Rect();

    /**
     * Keeps repeated attach and detach from registering the pre-draw listener twice.
     */
    private boolean isViewChangedListened = false;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            updateState();
            return true;
        }
    };

    private IjkVideoView.VideoStateListener stateListener = new IjkVideoView.VideoStateListener() {
        @Override
        public void beforeStateChange(IjkVideoView.PlayStateParams oldState, IjkVideoView.PlayStateParams newState) {
            switch (newState) {
                case CAN_START:
                    if (oldState != IjkVideoView.PlayStateParams.SUR_CRET
                            && oldState != IjkVideoView.PlayStateParams.SET_DATA) {
                        recordCurPosition();
                    }
                    break;
                // Saves the position of the video being left when the source is set again from a
                // state past IDLE, CAN_START and SUR_CRET, so start can resume it later.
                case SET_DATA:
                    if (oldState != IjkVideoView.PlayStateParams.IDLE
                            && oldState != IjkVideoView.PlayStateParams.CAN_START
                            && oldState != IjkVideoView.PlayStateParams.SUR_CRET) {
                        recordCurPosition();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onStateChange(IjkVideoView.PlayStateParams oldState, IjkVideoView.PlayStateParams newState) {
            switch (newState) {
                case CAN_START:
                case SET_DATA:
                case IDLE:
                case SUR_CRET:
                    break;
                default:
                    // Any state outside the setup ones clears the error flag, re-enabling
                    // updateState and plain start.
                    hasError = false;
                    break;
            }
        }

        @Override
        public void onError(int what, int extra) {
            hasError = true;
        }

        @Override
        public void onBufferingStart() {

        }

        @Override
        public void onBufferingEnd() {

        }
    };

    public PlayerView(Context context) {
        super(context);
        init(context, null, 0, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, null);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, null);
    }

    public PlayerView(Context context, ViewOptions options) {
        super(context);
        init(context, null, 0, options);
    }

    public IjkVideoView.PlayStateParams getState() {
        return videoView == null ? IjkVideoView.PlayStateParams.IDLE : videoView.getState();
    }

    public void setDataSource(Uri uri, String firstFrameImageUrl) {
        // An identical URI returns early so current playback is kept; a null uri skips this check.
        if (uri != null && uri.equals(videoView.getVideoUri())) {
            return;
        }

        if (!TextUtils.isEmpty(firstFrameImageUrl)) {
            mediaPanel.setPlaceholderImage(Uri.parse(firstFrameImageUrl));
        }

        hasError = false;
        videoView.stop();
        videoView.setDataSource(uri);
    }

    public void setRatioAspect(float ratioAspect) {
        if (viewOptions == null) {
            viewOptions = new ViewOptions();
        }
        viewOptions.aspectRatio = ratioAspect;
        requestLayout();
    }

    public void setMediaPanel(@NonNull IMediaPanel mediaPanel) {
        if (this.mediaPanel != null) {
            this.mediaPanel.setVideoPlayer(null);
            removeView(this.mediaPanel.getControllerView());

            // Carries the old panel's placeholder over to the new one before it replaces the old.
            mediaPanel.setPlaceholderImage(this.mediaPanel.getPlaceholderImageUri());
        }

        this.mediaPanel = mediaPanel;

        addView(this.mediaPanel.getControllerView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        this.mediaPanel.setPlayer(this);
        this.mediaPanel.setVideoPlayer(this.videoView);
    }

    public IMediaPanel getMediaPanel() {
        return mediaPanel;
    }

    public void addOnStateListener(IjkVideoView.VideoStateListener listener) {
        videoView.addStateListener(listener);
    }

    public void removeOnStateListener(IjkVideoView.VideoStateListener listener) {
        videoView.removeStateListener(listener);
    }

    /**
     * Saves the position after pausing so a later start with useRecordPlayPosition resumes from
     * here.
     */
    public void pause(boolean showPlaceholderImage) {
        videoView.pause();

        if (showPlaceholderImage) {
            mediaPanel.showPlaceholderImage();
        }

        recordCurPosition();
    }

    public void start() {
        // Resumes from the saved position if there is one and goes ahead even after an error.
        start(true, true, 0);
    }

    public void start(long position) {
        start(true, false, position);
    }

    /**
     * useRecordPlayPosition replaces position with MediaManager's cached value, and -1 means no
     * seek.
     */
    public void start(boolean ignoreError, boolean useRecordPlayPosition, long position) {
        if (hasError && !ignoreError) {
            return;
        }

        if (videoView.getVideoUri() == null) {
            //不播放
            return;
        }

        hasError = false;

        PlayerView current = MediaManager.INSTANCE.getCurrentPlayerView();
        if (current != null && current != this) {
            // Pausing the previous view also saves its position, so it can resume later.
            current.pause(true);
        }

        videoView.start();
        mediaPanel.hidePlaceholderImage();

        if (useRecordPlayPosition) {
            // Example: a pause at 42000 cached 42000 for this URI; start() reads it, deletes the
            // entry and seeks there, so the next start does not jump back again.
            position = videoView.getVideoUri() == null ? -1 : MediaManager.INSTANCE.getVideoPlayPosition(videoView.getVideoUri().toString());
        }

        if (position != -1 && position != videoView.getCurrentPosition()) {
            MediaManager.INSTANCE.removeVideoPlayPosition(videoView.getVideoUri().toString());

            seek(position);
        }

        MediaManager.INSTANCE.setCurrentPlayerView(this);
    }

    public void seek(long position) {

        Logger.getLogger("").i("seek position: " + position);
        videoView.seekTo(position);
    }

    public void stop() {
        videoView.stop();
        mediaPanel.showPlaceholderImage();

        // Clears the current-view slot only when this view holds it, so stopping another view
        // leaves the playing one registered.
        if (MediaManager.INSTANCE.getCurrentPlayerView() == this) {
            MediaManager.INSTANCE.setCurrentPlayerView(null);
        }
    }

    private void recordCurPosition() {
        if (videoView.getVideoUri() == null) {
            return;
        }

        long currentPosition = videoView.getCurrentPosition();
        // At position 0 or after completion nothing is stored; completion also deletes the saved
        // entry so the video restarts from the beginning next time.
        if (currentPosition == 0 || videoView.getState() == IjkVideoView.PlayStateParams.COMPLETE) {
            if (getState() == IjkVideoView.PlayStateParams.COMPLETE) {
                MediaManager.INSTANCE.removeVideoPlayPosition(videoView.getVideoUri().toString());
            }
        } else {
            MediaManager.INSTANCE.putVideoPlayPosition(videoView.getVideoUri().toString(), currentPosition);
        }

    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, ViewOptions options) {
        if (options == null) {
            // Without options the XML attributes feed the video view, and getOptionFromXmlAttr
            // returns defaults with no aspect ratio.
            viewOptions = getOptionFromXmlAttr(attrs, defStyleAttr);
            videoView = new IjkVideoView(context, attrs);
        } else {
            viewOptions = options;
            videoView = new IjkVideoView(context, options.options);
        }

        videoView.setBackgroundColor(Color.BLACK);
        videoView.addStateListener(stateListener);

        addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // A default panel is installed so mediaPanel is set before any public method runs.
        setMediaPanel(new IjkMediaPanel(context));
    }

    private ViewOptions getOptionFromXmlAttr(AttributeSet attrs, int defStyleAttr) {
        return new ViewOptions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures normally; with a positive ratio a second pass forces the
        // adjusted exact size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (viewOptions.aspectRatio > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int newWidth;
            int newHeight;
            // Width follows height only when height is exact and width is not: height 600 at ratio
            // 1.5 gives width 900; otherwise width 1080 at ratio 1.5 gives height 720.
            if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                newWidth = (int) (getMeasuredHeight() * viewOptions.aspectRatio);
                newHeight = getMeasuredHeight();
            } else {
                newWidth = getMeasuredWidth();
                newHeight = (int) (getMeasuredWidth() / viewOptions.aspectRatio);
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean updateState() {
        if (hasError) {
            return false;
        }

        boolean isVisible = true;
        boolean shouldEnable = true;
        // No visible rect means the view is off screen; pause shows the placeholder and saves the
        // position.
        if (!getGlobalVisibleRect(visibleRect)) {
            //隐藏播放
            pause(true);
            shouldEnable = false;
            isVisible = false;
        } else {
            // Long math avoids int overflow. Example: a 1000x500 player with 1000x240 visible
            // gives 240000 < 250000, so it pauses and disables the panel.
            long visibleArea = (long) (visibleRect.right - visibleRect.left) * (visibleRect.bottom - visibleRect.top);
            long playerArea = (long) (getRight() - getLeft()) * (getBottom() - getTop());

            if (visibleArea < playerArea / 2 || getWindowVisibility() != View.VISIBLE) {
                //可见比例不足一半时暂停播放
                pause(true);
                shouldEnable = false;
            }

            shouldEnable = shouldEnable && getWindowVisibility() == View.VISIBLE;
        }

        mediaPanel.setEnabled(shouldEnable);

        return isVisible;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isViewChangedListened) {
            isViewChangedListened = true;
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isViewChangedListened) {
            isViewChangedListened = false;
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        // Stopping on detach shows the placeholder and releases the current-view slot if held.
        stop();
    }

    /**
     * An aspectRatio of 0 or less (default -1) turns off the measure adjustment; options feeds the
     * IjkVideoView constructor.
     */
    public static class ViewOptions {
        private float aspectRatio = -1;
        IjkVideoView.PlayerConfig options;
    }
}
