/*
 * Drives a VideoPlayer and an AudioPlayer built on the same Timeline as one unit, forwarding
 * start, pause, resume, seek, release and the running flag to both. Listeners and surfaces go only
 * to the video player. runSynchronized posts a waiting task to each player's thread and meets them
 * at a barrier, so the given action runs while both threads are held.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.graphics.SurfaceTexture;

import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class DualProcessor extends BaseMediaProcessor {
    private final VideoPlayer videoProcessor;
    private final AudioPlayer audioProcessor;

    public DualProcessor(Timeline renderContext) {
        super(renderContext);
        this.videoProcessor = new VideoPlayer(renderContext);
        this.audioProcessor = new AudioPlayer(renderContext);
    }

    public void start() {
        this.videoProcessor.start();
        this.audioProcessor.start();
    }

    public void pause() {
        this.videoProcessor.pause();
        this.audioProcessor.pause();
    }

    public void resume() {
        this.videoProcessor.resume();
        this.audioProcessor.resume();
    }

    public void seekTo(int timeMs) {
        this.audioProcessor.seekTo(timeMs);
        this.videoProcessor.seek(timeMs);
    }

    public void release() {
        this.audioProcessor.stop();
        this.videoProcessor.release();
    }

    @Override
    public void setRunning(boolean running) {
        super.setRunning(running);
        // Keeps both players' flags in step with this object's flag whenever it is set here.
        this.videoProcessor.setRunning(running);
        this.audioProcessor.setRunning(running);
    }

    public void runSynchronized(final Runnable r) {
        // With two parties, r runs on whichever thread arrives second, before either is released,
        // so neither player thread moves on until r returns.
        final CyclicBarrier barrier = new CyclicBarrier(2, r);
        this.videoProcessor.post(() -> DualProcessor.awaitBarrierForVideo(barrier));
        this.audioProcessor.runOnPlaybackThread(() -> DualProcessor.awaitBarrierForAudio(barrier));
    }

    /**
     * If either wait is interrupted or the barrier breaks, the exception is only printed, and the
     * other waiting thread gets BrokenBarrierException.
     */
    private static void awaitBarrierForVideo(CyclicBarrier barrier) {
        try {
            barrier.await();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void awaitBarrierForAudio(CyclicBarrier barrier) {
        try {
            barrier.await();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addListener(Listener listener) {
        // The audio player is not given the listener; only this object and the video player hold
        // it.
        super.addListener(listener);
        this.videoProcessor.addListener(listener);
    }

    public void addSurface(SurfaceTexture surface) {
        this.videoProcessor.addSurface(surface);
    }

    public void removeSurface(SurfaceTexture surface) {
        this.videoProcessor.removeSurface(surface);
    }
}
