/*
 * Holds the shared lifecycle for a frame source. The public final methods setup, next, end, pause,
 * resume and stop keep the flags hasSetup, hasNext, hasPause and hasSeek and a pending seekTime,
 * and call the subclass hooks onSetup, onNext and onEnd. An exception in setup, next or end goes
 * to onFrameErrorCallBack and then to stop. Each event callback runs the service's own overridable
 * method first, then every registered listener. The wrapper classes let one service forward
 * another source's events into its own callbacks.
 */
package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFrameService implements FrameSource, FrameSource.FrameBufferListener, FrameSource.FrameLifeCycleListener, FrameSource.FrameSeekListener, FrameSource.MediaFormatListener, FrameSource.FrameErrorListener {
    protected final FrameType frameType;
    /**
     * True only while onEnd runs, so a nested end() call from inside onEnd returns at once.
     */
    protected boolean ending = false;
    protected List<FrameSource.FrameBufferListener> frameBufferListeners = new ArrayList<>();
    protected List<FrameSource.MediaFormatListener> mediaFormatListeners = new ArrayList<>();
    protected List<FrameSource.FrameLifeCycleListener> frameLifeCycleListeners = new ArrayList<>();
    protected List<FrameSource.FrameSeekListener> frameSeekListeners = new ArrayList<>();
    protected List<FrameSource.FrameErrorListener> frameErrorListeners = new ArrayList<>();
    private boolean hasSetup;
    private boolean hasNext;
    private boolean hasSeek;
    private boolean hasPause;
    /**
     * Pending seek position in microseconds, or -1 when there is none; it is applied and cleared
     * at the start of the next next().
     */
    private long seekTime = -1;

    public BaseFrameService(FrameType frameType) {
        this.frameType = frameType;
    }

    @Override
    public FrameType getFrameType() {
        return frameType;
    }

    @Override
    public final boolean setup() {
        if (hasSetup) {
            return true;
        }
        try {
            hasSetup = onSetup();
            if (hasSetup) {
                hasNext = true;
                onFrameSetupCallBack();
                LogUtils.verbose(getClass().getName() + " setup");
            } else {
                LogUtils.warn("setup fail");
                hasNext = false;
            }
        } catch (Exception e) {
            onFrameErrorCallBack(e);
            stop();
        }
        return hasSetup;
    }

    @Override
    public boolean hasSetup() {
        return hasSetup;
    }

    @Override
    public boolean hasPaused() {
        return hasPause;
    }

    /**
     * 返回是否存在下一帧?
     */
    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public final boolean next() {
        if (!hasSetup) {
            return false;
        }
        try {
            // A pending seek lets next run even when hasNext is false. The seek callback fires
            // before onNext, so the subclass repositions first. hasNext is restored only when not
            // paused. While paused, frames are still pulled until onFrameBufferRelease clears
            // hasSeek.
            if (hasNext || hasSeek) {
                if (seekTime >= 0) {
                    onFrameSeekToCallBack(seekTime);
                    LogUtils.verbose(getClass().getName() + " seek " + seekTime);
                    seekTime = -1;
                    if (!hasPause) {
                        hasNext = true;
                    }
                }
                // The local shadows the field. When onNext reports no more frames, end() runs
                // while the field is still true, because end returns early when hasNext is false,
                // and only then is the field cleared. If next was entered through a pending seek
                // with hasNext false, onEnd does not run.
                boolean hasNext = onNext();
                if (!hasNext) {
                    end();
                    this.hasNext = false;
                }
                return hasNext;
            }
        } catch (Exception e) {
            onFrameErrorCallBack(e);
            stop();
        }
        return false;
    }

    @Override
    public final void end() {
        // Runs onEnd at most once per stream: it is skipped before setup, after the stream has
        // ended, and while an onEnd call is in progress. If onEnd throws, ending stays true until
        // stop resets it.
        if (!hasSetup || !hasNext || ending) {
            return;
        }
        try {
            ending = true;
            onEnd();
            ending = false;
            this.hasNext = false;
            LogUtils.verbose(getClass().getName() + " end");
        } catch (Exception e) {
            onFrameErrorCallBack(e);
            stop();
        }
    }

    @Override
    public final void pause() {
        // Clearing hasNext makes next() return false until resume or a seek. Listener errors here
        // are reported but do not stop the service.
        if (!hasSetup || hasPause) {
            return;
        }
        hasPause = true;
        hasNext = false;
        try {
            onFramePauseCallBack();
            LogUtils.verbose(getClass().getName() + " pause");
        } catch (Exception e) {
            onFrameErrorCallBack(e);
        }
    }

    @Override
    public final void resume() {
        if (!hasSetup || !hasPause) {
            return;
        }
        hasPause = false;
        hasNext = true;
        try {
            onFrameResumeCallBack();
            LogUtils.verbose(getClass().getName() + " resume");
        } catch (Exception e) {
            onFrameErrorCallBack(e);
        }
    }

    @Override
    public final void stop() {
        try {
            onFrameStopCallBack();
            LogUtils.verbose(getClass().getName() + " stop");
        } catch (Exception e) {
            onFrameErrorCallBack(e);
        }

        hasSetup = false;
        hasPause = false;
        hasNext = false;
        hasSeek = false;
        seekTime = -1;
        ending = false;

    }

    /**
     * 是否已结束，种种原因暂无下一帧
     */
    @Override
    public boolean hasEnd() {
        // Simply !hasNext, so it is true before setup, while paused, and after end or stop.
        return !hasNext;
    }

    @Override
    public void seekTo(long timeUs) {
        // Negative times are ignored, and a second call before next() replaces the earlier target.
        if (timeUs >= 0) {
            this.seekTime = timeUs;
            this.hasSeek = true;
        }
    }

    @Override
    public void onFrameSetup() {

    }

    @Override
    public void onFramePause() {

    }

    @Override
    public void onFrameResume() {

    }

    @Override
    public void onFrameStop() {

    }

    @Override
    public void onFrameBufferAvailable(FrameBuffer frameData) {

    }

    @Override
    public void onFrameBufferEnd() {

    }

    /**
     * 释放了缓存
     */
    @Override
    public void onFrameBufferRelease(FrameBuffer frameData) {
        // The first buffer released after a seek clears hasSeek, which closes the window in which
        // next() runs without hasNext.
        if (hasSeek) {
            hasSeek = false;
        }
    }

    @Override
    public void onMediaFormatChanged(MediaFormat outFormat) {

    }

    @Override
    public void onFrameSeekTo(long timeUs) {

    }

    @Override
    public void onFrameError(Exception e) {
    }

    protected abstract boolean onSetup() throws Exception;

    protected abstract void onEnd();

    /**
     * Each *CallBack method calls the service's own hook first, then the listeners in list order.
     * An exception thrown by any of them skips the rest and propagates to the caller.
     */
    protected void onFrameSetupCallBack() {
        onFrameSetup();
        for (FrameSource.FrameLifeCycleListener frameLifeCycleListener : frameLifeCycleListeners) {
            frameLifeCycleListener.onFrameSetup();
        }
    }

    protected void onFramePauseCallBack() {
        onFramePause();
        for (FrameSource.FrameLifeCycleListener frameLifeCycleListener : frameLifeCycleListeners) {
            frameLifeCycleListener.onFramePause();
        }
    }

    protected void onFrameResumeCallBack() {
        onFrameResume();
        for (FrameSource.FrameLifeCycleListener frameLifeCycleListener : frameLifeCycleListeners) {
            frameLifeCycleListener.onFrameResume();
        }
    }

    protected void onFrameStopCallBack() {
        onFrameStop();
        for (FrameSource.FrameLifeCycleListener frameLifeCycleListener : frameLifeCycleListeners) {
            frameLifeCycleListener.onFrameStop();
        }
    }

    protected void onFrameBufferAvailableCallBack(FrameBuffer frameData) {
        onFrameBufferAvailable(frameData);
        for (FrameSource.FrameBufferListener stepListener : frameBufferListeners) {
            stepListener.onFrameBufferAvailable(frameData);
        }
    }

    protected void onFrameBufferEndCallBack() {
        onFrameBufferEnd();
        for (FrameSource.FrameBufferListener stepListener : frameBufferListeners) {
            stepListener.onFrameBufferEnd();
        }
    }

    protected void onFrameBufferReleaseCallBack(FrameBuffer frameData) {
        onFrameBufferRelease(frameData);
        for (FrameSource.FrameBufferListener stepListener : frameBufferListeners) {
            stepListener.onFrameBufferRelease(frameData);
        }
    }

    protected void onMediaFormatChangedCallBack(MediaFormat outNewFormat) {
        onMediaFormatChanged(outNewFormat);
        for (FrameSource.MediaFormatListener mediaFormatListener : mediaFormatListeners) {
            mediaFormatListener.onMediaFormatChanged(outNewFormat);
        }
    }

    protected void onFrameSeekToCallBack(long timeUs) {
        onFrameSeekTo(timeUs);
        for (FrameSource.FrameSeekListener frameOperationListener : frameSeekListeners) {
            frameOperationListener.onFrameSeekTo(timeUs);
        }
    }

    protected void onFrameErrorCallBack(Exception e) {
        onFrameError(e);
        for (FrameSource.FrameErrorListener errorListener : frameErrorListeners) {
            errorListener.onFrameError(e);
        }
    }

    public void addFrameBufferListener(FrameSource.FrameBufferListener stepListener) {
        ListUtils.add(frameBufferListeners, stepListener);
    }

    public void removeFrameBufferListener(FrameSource.FrameBufferListener stepListener) {
        ListUtils.remove(frameBufferListeners, stepListener);
    }

    public void addMediaFormatListener(FrameSource.MediaFormatListener mediaFormatListener) {
        ListUtils.add(mediaFormatListeners, mediaFormatListener);
    }

    public void removeMediaFormatListener(FrameSource.MediaFormatListener mediaFormatListener) {
        ListUtils.remove(mediaFormatListeners, mediaFormatListener);
    }

    public void addFrameLifeCycleListener(FrameSource.FrameLifeCycleListener frameLifeCycleListener) {
        ListUtils.add(frameLifeCycleListeners, frameLifeCycleListener);
    }

    public void removeFrameLifeCycleListener(FrameSource.FrameLifeCycleListener frameLifeCycleListener) {
        ListUtils.remove(frameLifeCycleListeners, frameLifeCycleListener);
    }

    public void addFrameSeekListener(FrameSource.FrameSeekListener frameSeekListener) {
        ListUtils.add(frameSeekListeners, frameSeekListener);
    }

    public void removeFrameSeekListener(FrameSource.FrameSeekListener frameSeekListener) {
        ListUtils.remove(frameSeekListeners, frameSeekListener);
    }

    public void addFrameErrorListener(FrameSource.FrameErrorListener errorListener) {
        ListUtils.add(frameErrorListeners, errorListener);
    }

    public void removeFrameErrorListener(FrameSource.FrameErrorListener errorListener) {
        ListUtils.remove(frameErrorListeners, errorListener);
    }

    /**
     * Forwards another source's lifecycle events into the wrapped service's callbacks, so they
     * reach both its hooks and its listeners.
     */
    public static class FrameLifeCycleListenerWrapper implements FrameSource.FrameLifeCycleListener {
        private BaseFrameService frameService;

        public FrameLifeCycleListenerWrapper(BaseFrameService frameService) {
            this.frameService = frameService;
        }

        @Override
        public void onFrameSetup() {
            frameService.onFrameSetupCallBack();
        }

        @Override
        public void onFrameStop() {
            frameService.onFrameStopCallBack();
        }

        @Override
        public void onFrameResume() {
            frameService.onFrameResumeCallBack();
        }

        @Override
        public void onFramePause() {
            frameService.onFramePauseCallBack();
        }
    }

    /**
     * BaseEncoder uses this to relay the codec's buffers. A release relayed this way also clears a
     * pending seek window through onFrameBufferRelease.
     */
    public static class FrameBufferListenerWrapper implements FrameSource.FrameBufferListener {
        private BaseFrameService frameService;

        public FrameBufferListenerWrapper(BaseFrameService frameService) {
            this.frameService = frameService;
        }

        @Override
        public void onFrameBufferEnd() {
            frameService.onFrameBufferEndCallBack();
        }

        @Override
        public void onFrameBufferAvailable(FrameBuffer frameData) {
            frameService.onFrameBufferAvailableCallBack(frameData);
        }

        @Override
        public void onFrameBufferRelease(FrameBuffer frameData) {
            frameService.onFrameBufferReleaseCallBack(frameData);
        }
    }

    /**
     * Relays another source's new output format to the wrapped service's hook and its listeners.
     */
    public static class MediaFormatListenerWrapper implements FrameSource.MediaFormatListener {
        private BaseFrameService frameService;

        public MediaFormatListenerWrapper(BaseFrameService frameService) {
            this.frameService = frameService;
        }

        @Override
        public void onMediaFormatChanged(MediaFormat outNewFormat) {
            frameService.onMediaFormatChangedCallBack(outNewFormat);
        }
    }

    /**
     * Relays seek notifications from another source to the wrapped service's hook and listeners;
     * seekTime is not touched.
     */
    public static class FrameSeekListenerWrapper implements FrameSource.FrameSeekListener {
        private BaseFrameService frameService;

        public FrameSeekListenerWrapper(BaseFrameService frameService) {
            this.frameService = frameService;
        }

        @Override
        public void onFrameSeekTo(long timeUs) {
            frameService.onFrameSeekToCallBack(timeUs);
        }
    }

    /**
     * Errors from another source reach the wrapped service's onFrameError and its error listeners;
     * this by itself does not call stop.
     */
    public static class FrameErrorListenerWrapper implements FrameSource.FrameErrorListener {
        private BaseFrameService frameService;

        public FrameErrorListenerWrapper(BaseFrameService frameService) {
            this.frameService = frameService;
        }

        @Override
        public void onFrameError(Exception e) {
            frameService.onFrameErrorCallBack(e);
        }
    }


}
