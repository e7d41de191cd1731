/*
 * Abstract base for players tied to a RootLayer: it fixes the playback contract (start, pause,
 * resume, seek, post, release, time and end-frame queries) for subclasses, and itself keeps only
 * the repeat flag and the registered play listeners.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 媒体播放器基类
 */
public abstract class Player {

    protected final RootLayer mRootLayer;
    /**
     * Volatile so a value written by setRepeat on one thread is seen by isRepeat on any other.
     */
    protected volatile boolean mRepeat;
    /**
     * Copy-on-write so listeners can be added or removed while another thread iterates the list;
     * add allows duplicates, and remove drops only the first equal entry.
     */
    protected final List<PlayListener> mPlayListenerList = new CopyOnWriteArrayList<>();

    public Player(RootLayer rootLayer) {
        mRootLayer = rootLayer;
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract int getCurrentTimeMs();

    public abstract int getDurationMs();

    /**
     * timeMs is in milliseconds, the same unit as both time queries above.
     */
    public abstract void seek(int timeMs);

    public abstract void post(Runnable task);

    public abstract void release();

    public abstract boolean isEndFrame();

    public void addVideoPlayListener(PlayListener videoPlayListener) {
        mPlayListenerList.add(videoPlayListener);
    }

    public void removeVideoPlayListener(PlayListener videoPlayListener) {
        mPlayListenerList.remove(videoPlayListener);
    }

    public boolean isRepeat() {
        return mRepeat;
    }

    public void setRepeat(boolean repeat) {
        this.mRepeat = repeat;
    }

    /**
     * 媒体播放监听器
     */
    public interface PlayListener {

        /**
         * 当媒体播放开始时回调
         */
        void onPlayStart();

        /**
         * 媒体播放进度回调
         *
         * @param timeMs 当前播放时间
         */
        void onPlayProcess(int timeMs, boolean seekIframe);

        /**
         * 当播放过程中出现异常时回调
         *
         * @param e 播放过程中出现的异常
         */
        void onPlayError(Exception e);

        /**
         * 当媒体播放暂停时回调
         */
        void onPlayPause();

        /**
         * 当媒体播放重新恢复时回调
         */
        void onPlayResume();

        /**
         * 当播放器被释放时回调
         */
        void onPlayRelease();
    }
}
