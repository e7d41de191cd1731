/*
 * Plays a timeline in real time on a single handler thread. The chain renderer draws each frame
 * into a texture, a texture drawer copies it onto every registered output surface, and the thread
 * sleeps to keep frame times in step with the wall clock. Public methods only post numbered
 * messages: 1 init, 2 start, 3 pause, 4 resume, 5 seek, 6 draw a frame, 7 and 8 add and remove a
 * surface, 9 error, 10 release. As a result, renderer and GL work runs on the player thread.
 * Message 6 reposts itself while playing, which forms the playback loop, and listener callbacks
 * are posted to the main thread.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jalnelix.android.lib.media.mediakit.core.opengl.EglOutputSurface;
import com.jalnelix.android.lib.media.mediakit.core.opengl.TextureDrawer;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.FrameConfig;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.TextureFrame;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.core.render.VideoChainRenderer;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class VideoPlayer extends BaseMediaProcessor {

    private final VideoChainRenderer decoder;
    private final HandlerThread playerThread;
    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable is reused. Each drawn frame updates its fields and reposts it, after removing
     * any pending post, so the main thread holds at most one queued frame callback.
     */
    private final PlaybackEndTask endTask = new PlaybackEndTask();
    private TextureDrawer renderer;
    private boolean started = false;
    private boolean playing = false;
    private TextureFrame frame;
    /**
     * Copy-on-write, so release can clear it from the caller's thread while the player thread
     * iterates over it.
     */
    private List<EglOutputSurface> drawables = new CopyOnWriteArrayList<>();
    private volatile ScaleType scaleType;
    /**
     * Wall-clock start of the pacing baseline; 0 means the next drawn frame resets the baseline.
     */
    private long playbackStartTime;
    /**
     * Renderer time of the frame at that baseline.
     */
    private long baseFrameTime;
    private final Handler.Callback playerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                switch (message.what) {
                    // 初始化
                    case 1:
                        // The frame and drawer created here are reused for every draw until
                        // teardown.
                        decoder.start();
                        frame = TextureFrame.obtain();
                        renderer = new TextureDrawer();
                        return true;
                    // 开始
                    case 2:
                        if (!started) {
                            // Resets pacing and draws the first frame; repeated start messages are
                            // ignored.
                            started = true;
                            playing = true;
                            playbackStartTime = 0;
                            renderContext.relayout();
                            handler.sendEmptyMessage(6);
                            mainHandler.post(() -> notifyStart());
                        }
                        return true;
                    // 暂停
                    case 3:
                        if (started && playing) {
                            playing = false;
                            playbackStartTime = 0;
                            // Removing the queued draw is what stops the loop.
                            handler.removeMessages(6);
                            mainHandler.post(() -> notifyStop());
                        }
                        return true;
                    // 继续
                    case 4:
                        if (started && !playing) {
                            playing = true;
                            mainHandler.post(() -> notifyFinish());
                            // Sends a draw only if none is queued, so the loop never runs twice
                            // over.
                            if (!handler.hasMessages(6)) {
                                handler.sendEmptyMessage(6);
                            }
                        }
                        return true;
                    // 跳转
                    case 5:
                        if (started) {
                            // Seeking resets pacing and triggers a draw even while paused, so a
                            // paused player shows the new position without advancing.
                            decoder.seek((Integer) message.obj);
                            playbackStartTime = 0;
                            if (!handler.hasMessages(6)) {
                                handler.sendEmptyMessage(6);
                            }
                        }
                        return true;
                    // 绘制一帧
                    case 6:
                        if (started) {
                            renderContext.relayout();
                            // At the end, playback loops from the start if isRunning reports true,
                            // otherwise it stops. The seek posts message 5, which in turn queues a
                            // draw.
                            if (decoder.isFinished()) {
                                if (isRunning()) {
                                    playing = true;
                                    seek(0);
                                } else {
                                    playing = false;
                                }
                            } else {
                                decoder.apply(frame);
                                renderer.setInputTexture(frame.getRenderTarget());
                                int time = decoder.getTime();
                                // Every surface gets the same texture, sized to its own dimensions
                                // and drawn with the current scale type.
                                for (EglOutputSurface drawable : drawables) {
                                    drawable.setPresentationTimeMillis(time);
                                    renderer.setWidth(drawable.getWidth());
                                    renderer.setHeight(drawable.getHeight());
                                    renderer.setScaleType(scaleType);
                                    drawable.drawFrame(renderer);
                                }
                                // Pacing runs after drawing, so the thread waits here until the
                                // next frame's time before advancing.
                                syncFrameRate();

                                endTask.setEndTime(time);
                                // A paused frame still reports its time but does not advance.
                                // While playing, the renderer moves on and the next draw replaces
                                // any queued one.
                                if (playing) {
                                    decoder.advance();
                                    endTask.setEnded(decoder.isFinished());
                                    handler.removeMessages(6);
                                    handler.sendEmptyMessage(6);
                                }
                                mainHandler.removeCallbacks(endTask);
                                mainHandler.post(endTask);
                            }
                        }
                        return true;
                    // 添加输出画面
                    case 7:
                        // Wrapped in the renderer's GL context on the player thread, where all
                        // drawing happens.
                        EglOutputSurface surface = decoder.getGlContext().createOutputSurface(message.obj);
                        if (!drawables.contains(surface)) {
                            drawables.add(surface);
                        }
                        return true;
                    // 移除输出画面
                    case 8:
                        EglOutputSurface target = null;
                        for (EglOutputSurface drawable : drawables) {
                            // Matched by identity against the object each wrapper holds, then
                            // released.
                            if (drawable.getSurface() == message.obj) {
                                target = drawable;
                                break;
                            }
                        }
                        if (target != null) {
                            drawables.remove(target);
                            target.release();
                        }
                        return true;
                    // 出错、释放
                    case 9:
                    case 10:
                        try {
                            // Error and release share teardown. Only release notifies onCancel,
                            // and both quit the thread, so later messages are not handled.
                            frame.recycle();
                            decoder.stop();
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }
                        if (message.what == 10) {
                            mainHandler.post(() -> notifyCancel());
                        }
                        playerThread.quit();
                        return true;
                }
            } catch (Exception e) {
                // Queues message 9 at the front so teardown runs next, and listeners get the
                // exception on the main thread.
                LogUtils.error(e);
                Message errorMessage = Message.obtain();
                errorMessage.what = 9;
                handler.sendMessageAtFrontOfQueue(errorMessage);
                mainHandler.post(() -> notifyError(e));
                return true;
            }
            return false;
        }

        private void notifyStart() {
            for (Listener listener : listeners) {
                listener.onStart();
            }
        }

        private void notifyStop() {
            for (Listener listener : listeners) {
                listener.onStop();
            }
        }

        private void notifyFinish() {
            for (Listener listener : listeners) {
                listener.onFinish();
            }
        }

        private void notifyCancel() {
            for (Listener listener : listeners) {
                listener.onCancel();
            }
        }

        private void notifyError(Exception error) {
            for (Listener listener : listeners) {
                listener.onError(error);
            }
        }
    };

    public VideoPlayer(Timeline timeline, FrameConfig config) {
        super(timeline);
        this.decoder = new VideoChainRenderer(timeline, config);
        playerThread = new HandlerThread("VideoPlayerThread");
        playerThread.start();
        handler = new Handler(playerThread.getLooper(), playerCallback);
        handler.sendEmptyMessage(1);
    }

    public VideoPlayer(Timeline timeline) {
        this(timeline, new FrameConfig.Builder().build());
    }

    public void start() {
        handler.sendEmptyMessage(2);
    }

    public void pause() {
        handler.sendEmptyMessage(3);
    }

    public void resume() {
        handler.sendEmptyMessage(4);
    }

    public void seek(int time) {
        Message message = Message.obtain(handler, 5);
        message.obj = time;
        // Drops an earlier seek that has not been handled yet, so only the latest target is
        // applied.
        handler.removeMessages(5);
        handler.sendMessage(message);
    }

    public void addSurface(SurfaceTexture surface) {
        Message message = Message.obtain(handler, 7);
        message.obj = surface;
        handler.sendMessage(message);
    }

    public void removeSurface(SurfaceTexture surface) {
        Message message = Message.obtain(handler, 8);
        message.obj = surface;
        handler.sendMessage(message);
    }

    public void release() {
        drawables.clear();
        // Discards every queued message first, so message 10 is the next one handled.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(10);
    }

    /**
     * The first frame after a reset fixes the baseline. Later, if the renderer time is 1000 ms
     * past the baseline but only 960 ms of wall time have passed, the thread sleeps 40 ms. When it
     * is more than 200 ms behind, the drop is only logged and no frame is skipped.
     */
    private void syncFrameRate() {
        if (!playing) {
            return;
        }
        if (playbackStartTime == 0) {
            // 初始化
            playbackStartTime = System.currentTimeMillis();
            baseFrameTime = decoder.getTime();
        } else {
            // 已播放过程中时间
            long elapsedTime = System.currentTimeMillis() - playbackStartTime;
            // 下一帧相对时间
            long delatTime = decoder.getTime() - baseFrameTime - elapsedTime;
            if (delatTime > 0) {
                try {
                    // 休眠
                    Thread.sleep(delatTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (delatTime < -200) {
                // 丢帧
                LogUtils.verbose("video player drop frame " + (-delatTime) / 1000.0 + "s");
            }
        }
    }

    /**
     * Runs the task on the player thread, in order with the queued messages.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Fields are written on the player thread and read on the main thread, hence volatile. ended
     * is updated only while playing, so a paused frame reports the last value.
     */
    class PlaybackEndTask implements Runnable {
        private volatile int endTime;
        private volatile boolean ended;

        void setEndTime(int time) {
            this.endTime = time;
        }

        void setEnded(boolean ended) {
            this.ended = ended;
        }

        @Override
        public void run() {
            if (ended) {
                LogUtils.debug("player end time:" + endTime);
            }

            for (Listener listener : listeners) {
                listener.onFrame(endTime, ended);
            }
        }
    }
}
