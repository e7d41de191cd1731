/*
 * Combines a video player and an audio player built over the same RootLayer behind one Player.
 * Playback commands go to both children, while preview, scale and wave-capture settings go only to
 * the child of their kind. Position, duration and end-of-frame state are read from the video child
 * alone. Repeat and listener calls also update the inherited state so base-class queries agree,
 * and post joins the two children with a barrier before running a task.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.core.frame.AudioResampleConfig;
import com.jalnelix.android.lib.media.mediakit.core.frame.VideoResampleConfig;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.core.render.RootLayer;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * 媒体播放器，音视频能力整合在一起的实现
 */
public class MediaPlayer extends Player {

    /**
     * Set once in each constructor; a resample config reaches only the child of its kind, and the
     * other child is built without one.
     */
    private final VideoPlayer videoPlayer;
    private final AudioPlayer audioPlayer;

    public MediaPlayer(RootLayer rootLayer) {
        super(rootLayer);
        videoPlayer = new VideoPlayer(rootLayer);
        audioPlayer = new AudioPlayer(rootLayer);
    }

    public MediaPlayer(RootLayer rootLayer, AudioResampleConfig audioResampleConfig) {
        super(rootLayer);
        videoPlayer = new VideoPlayer(rootLayer);
        audioPlayer = new AudioPlayer(rootLayer, audioResampleConfig);
    }

    public MediaPlayer(RootLayer rootLayer, VideoResampleConfig videoResampleConfig) {
        super(rootLayer);
        videoPlayer = new VideoPlayer(rootLayer, videoResampleConfig);
        audioPlayer = new AudioPlayer(rootLayer);
    }

    public MediaPlayer(RootLayer rootLayer, AudioResampleConfig audioResampleConfig, VideoResampleConfig videoResampleConfig) {
        super(rootLayer);
        this.videoPlayer = new VideoPlayer(rootLayer, videoResampleConfig);
        this.audioPlayer = new AudioPlayer(rootLayer, audioResampleConfig);
    }

    /**
     * Video starts before audio, with no sync step between the two calls.
     */
    public void start() {
        videoPlayer.start();
        audioPlayer.start();
    }

    public void pause() {
        videoPlayer.pause();
        audioPlayer.pause();
    }

    public void resume() {
        videoPlayer.resume();
        audioPlayer.resume();
    }

    /**
     * Audio is seeked first here, the reverse of start, pause and resume; release below keeps that
     * order too.
     */
    public void seek(int timeMs) {
        audioPlayer.seek(timeMs);
        videoPlayer.seek(timeMs);
    }

    public void release() {
        audioPlayer.release();
        videoPlayer.release();
    }

    /**
     * Only the video child's clock is reported; the audio child's position is never consulted.
     */
    public int getCurrentTimeMs() {
        return videoPlayer.getCurrentTimeMs();
    }

    public int getDurationMs() {
        return videoPlayer.getDurationMs();
    }

    @Override
    public void setRepeat(boolean repeat) {
        // Stored in the base field first so isRepeat reflects it, then passed on to both children.
        super.setRepeat(repeat);
        videoPlayer.setRepeat(repeat);
        audioPlayer.setRepeat(repeat);
    }

    @Override
    public void post(Runnable task) {
        // Two parties, one per child: the task is the barrier action, so it runs once, on the
        // thread of whichever child reaches await second, while the other child's runnable stays
        // blocked in await until the task ends.
        CyclicBarrier barrier = new CyclicBarrier(2, task);
        videoPlayer.post(() -> {
            try {
                barrier.await();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        audioPlayer.post(() -> {
            try {
                barrier.await();
            } catch (BrokenBarrierException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    public void refreshVideo() {
        videoPlayer.refreshVideo();
    }

    @Override
    public void addVideoPlayListener(PlayListener videoPlayListener) {
        // Registered in the inherited list and with the video child; the audio child gets no
        // listeners.
        super.addVideoPlayListener(videoPlayListener);
        videoPlayer.addVideoPlayListener(videoPlayListener);
    }

    @Override
    public void removeVideoPlayListener(PlayListener videoPlayListener) {
        super.removeVideoPlayListener(videoPlayListener);
        videoPlayer.removeVideoPlayListener(videoPlayListener);
    }

    public void setAudioWaveCaptureCallback(AudioWaveCaptureCallback audioWaveCaptureCallback) {
        audioPlayer.setAudioWaveCaptureCallback(audioWaveCaptureCallback);
    }

    public void setAudioWaveCapture(boolean audioWaveCapture) {
        audioPlayer.setAudioWaveCapture(audioWaveCapture);
    }

    public void setAudioWaveCaptureSize(int waveCaptureSize) {
        audioPlayer.setAudioWaveCaptureSize(waveCaptureSize);
    }

    public void setAudioWaveSampleSize(int waveSampleSize) {
        audioPlayer.setAudioWaveSampleSize(waveSampleSize);
    }

    public void setScaleType(ScaleType fixedRatio) {
        videoPlayer.setScaleType(fixedRatio);
    }

    @Override
    public boolean isEndFrame() {
        return videoPlayer.isEndFrame();
    }

    public void addPreview(Surface windowSurface) {
        videoPlayer.addPreview(windowSurface);
    }

    public void addPreview(SurfaceTexture windowSurface) {
        videoPlayer.addPreview(windowSurface);
    }

    public void removePreview(SurfaceTexture windowSurface) {
        videoPlayer.removePreview(windowSurface);
    }

    public void removePreview(Surface windowSurface) {
        videoPlayer.removePreview(windowSurface);
    }
}
