/*
 * Process-wide singleton shared by player views that tracks the current view weakly, caches resume
 * positions keyed by URI string, and releases media players off the calling thread. Releases go to
 * a background HandlerThread that starts lazily and quits after ten idle seconds. The next release
 * rebuilds it.
 */
package com.fenvolin.jalbelor.video.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public enum MediaManager {

    INSTANCE;

    /**
     * Weak so the singleton does not keep a detached view alive; callers must handle a null
     * result.
     */
    WeakReference<PlayerView> currentPlayerView;

    /**
     * ConcurrentHashMap rejects null keys, hence the uri null checks in the methods below.
     */
    Map<String, Long> videoPlayPositionCache = new ConcurrentHashMap<>();

    Handler releaseHandler;
    HandlerThread releaseThread;

    private final int RELEASE_MESSAGE = 1;
    private final int CLOSE_THREAD_MESSAGE = 2;

    MediaManager() {

    }

    public PlayerView getCurrentPlayerView() {
        return currentPlayerView == null ? null : currentPlayerView.get();
    }

    public void setCurrentPlayerView(PlayerView playerView) {
        if (playerView == null) {
            currentPlayerView = null;
        }
        currentPlayerView = new WeakReference<>(playerView);
    }

    public long getVideoPlayPosition(String uri) {
        // -1 is the no-saved-position marker that PlayerView.start tests for before seeking.
        return uri == null || !videoPlayPositionCache.containsKey(uri) ? -1 : videoPlayPositionCache.get(uri);
    }

    public void putVideoPlayPosition(String uri, long position) {
        if (uri != null) {
            videoPlayPositionCache.put(uri, position);
        }
    }

    public void removeVideoPlayPosition(String uri) {
        if (uri != null) {
            videoPlayPositionCache.remove(uri);
        }
    }

    public void releasePlayerAsync(IMediaPlayer mediaPlayer) {
        // Locking on INSTANCE keeps this creation and the close path in ReleaseHandler in
        // agreement on whether the thread and handler exist.
        synchronized (INSTANCE) {
            if (releaseThread == null) {
                releaseThread = new HandlerThread("release media player");
                releaseThread.start();
                releaseHandler = new ReleaseHandler(releaseThread.getLooper());
            }

            Message handlerMessage = Message.obtain();
            handlerMessage.what = RELEASE_MESSAGE;
            handlerMessage.obj = mediaPlayer;
            releaseHandler.sendMessage(handlerMessage);
        }
    }

    private class ReleaseHandler extends Handler {

        public ReleaseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RELEASE_MESSAGE:
                    if (msg.obj instanceof IMediaPlayer) {
                        IMediaPlayer mediaPlayer = (IMediaPlayer) msg.obj;
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }

                    // Dropping the pending close and rescheduling it keeps the thread alive until
                    // ten seconds pass with no release; releases at 0 s and 6 s close it at 16 s.
                    removeMessages(CLOSE_THREAD_MESSAGE);
                    //销毁后，关闭线程
                    sendEmptyMessageDelayed(CLOSE_THREAD_MESSAGE, 10 * 1000);

                    break;

                case CLOSE_THREAD_MESSAGE:
                    // Nulling both fields under the lock makes the next releasePlayerAsync start a
                    // fresh thread.
                    synchronized (INSTANCE) {
                        if (releaseThread != null) {
                            releaseThread.quit();
                        } else {
                            getLooper().quit();
                        }

                        releaseThread = null;
                        releaseHandler = null;
                    }
                    break;
            }
        }
    }
}
