/*
 * Drives a FrameSource on the thread of the given Looper: the public methods only post messages,
 * and handleMessage makes the matching FrameSource call on that thread, so calls reach the source
 * in posting order. Decoding runs as a DECODE message that reposts itself, which lets pause, seek
 * and stop messages interleave between steps.
 */
package com.jalnelix.android.lib.media.mediakit.codec.frame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

public class FrameSourceHandler<T extends FrameSource> extends Handler {
    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_DECODE = 2;
    private static final int MESSAGE_PAUSE = 3;
    private static final int MESSAGE_RESUME = 4;
    private static final int MESSAGE_SEEK_TIME = 5;
    private static final int MESSAGE_STOP = 6;

    private T frameSource;

    public FrameSourceHandler(Looper looper, T frameSource) {
        super(looper);
        this.frameSource = frameSource;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MESSAGE_START:
                    // The decode loop starts only if setup succeeded and no DECODE message is
                    // queued, so two loops never run side by side.
                    if (frameSource.setup() && !hasMessages(MESSAGE_DECODE)) {
                        sendEmptyMessage(MESSAGE_DECODE);
                    }
                    break;
                case MESSAGE_DECODE:
                    // The loop continues while next() returns true; once it returns false, it
                    // stops until resume or seek restarts it.
                    if (frameSource.next()) {
                        this.sendEmptyMessage(MESSAGE_DECODE);
                    }
                    break;
                case MESSAGE_PAUSE:
                    frameSource.pause();
                    break;
                case MESSAGE_RESUME:
                    frameSource.resume();
                    if (!hasMessages(MESSAGE_DECODE)) {
                        this.sendEmptyMessage(MESSAGE_DECODE);
                    }
                    break;
                case MESSAGE_SEEK_TIME:
                    // obj holds the Long boxed by seekTo; the cast unboxes it.
                    long seekTime = (long) msg.obj;
                    frameSource.seekTo(seekTime);
                    if (!hasMessages(MESSAGE_DECODE)) {
                        this.sendEmptyMessage(MESSAGE_DECODE);
                    }
                    break;
                case MESSAGE_STOP:
                    // Quitting the looper ends its thread, so messages posted afterwards are not
                    // delivered.
                    frameSource.stop();
                    //结束线程
                    getLooper().quit();
                    break;
            }
        } catch (Exception ex) {
            LogUtils.error(ex);
        }
    }

    public void start() {
        sendEmptyMessage(MESSAGE_START);
    }

    public void resume() {
        sendEmptyMessage(MESSAGE_RESUME);
    }


    public void pause() {
        sendEmptyMessage(MESSAGE_PAUSE);
    }

    public void stop() {
        this.sendEmptyMessage(MESSAGE_STOP);
    }

    public void seekTo(long time) {
        Message message = Message.obtain();
        message.what = MESSAGE_SEEK_TIME;
        message.obj = time;
        this.sendMessage(message);
    }
}
