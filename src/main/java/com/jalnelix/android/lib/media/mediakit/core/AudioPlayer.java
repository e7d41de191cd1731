/*
 * Plays the timeline's rendered audio through an AudioTrack from one handler thread and can turn
 * the played samples into a coarse loudness waveform. Public calls only post numbered messages, so
 * init, start, pause, resume, seek and stop run in queue order on that thread. Message 6 renders
 * one frame, writes it with a blocking write and reposts itself while resumed, so the track's
 * buffer paces the loop. Listener callbacks, progress and waveform chunks are posted to the main
 * thread.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.math.MathUtils;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;
import com.jalnelix.android.lib.media.mediakit.core.render.OverlayRenderer;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;
import com.jalnelix.android.lib.media.mediakit.util.ByteArrayList;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class AudioPlayer extends BaseMediaProcessor {

    private final Handler playerHandler;
    private final HandlerThread playerThread;
    private final OverlayRenderer renderer;
    /**
     * Copied from the AudioSpec at construction and used only by the sample analysis to step
     * through interleaved frames.
     */
    private final int channels;
    private final int bitDepth;
    /**
     * A single reusable runnable: the frame loop updates its fields and reposts it, so at most one
     * progress callback is pending on the main thread.
     */
    private final AudioPlayer.ProgressNotifier progressNotifier = new AudioPlayer.ProgressNotifier();
    private AudioTrack audioTrack;
    private boolean playing = false;
    /**
     * playing means started; resumed means not paused.
     */
    private boolean resumed = false;
    /**
     * Reused for every frame and recycled only when playback stops or fails.
     */
    private AudioFrame currentFrame;
    private volatile boolean sampling;
    /**
     * windowSize samples make one waveform byte, and chunkSize bytes make one PcmListener chunk.
     * Both are read on the player thread, so they are volatile.
     */
    private volatile int windowSize = 4;
    private volatile int chunkSize = 1024;
    private volatile PcmListener pcmListener;
    /**
     * Waveform state used only on the player thread. It is cleared on pause, stop and error, so
     * the next run starts with an empty window.
     */
    private final ByteArrayList waveBuffer = new ByteArrayList();
    private long sampleCount = 0;
    private float squareSum = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Messages: 1 init, 2 start, 3 pause, 4 resume, 5 seek, 6 play next frame, 7 error, 8 stop
    private final Handler.Callback playbackCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        AudioSpec spec = renderer.getAudioSpec();
                        int sampleRate = spec.getSampleRate();
                        int channelConfig = spec.getChannelConfig();
                        int audioFormat = spec.getAudioFormat();
                        // The track runs in stream mode with the smallest buffer the platform
                        // allows for this spec, so blocking writes keep frame production close to
                        // playback.
                        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

                        currentFrame = AudioFrame.create(spec.getFrameSize());
                        renderer.start();
                        return false;
                    case 2:
                        // A second start is ignored; playing is never cleared, since stopping
                        // quits the thread instead.
                        if (playing) return true;
                        playing = true;
                        resumed = true;

                        // Playback starts before the first frame message, so the writes go to a
                        // track that is already playing.
                        audioTrack.play();
                        renderContext.relayout();
                        playerHandler.sendEmptyMessage(6);
                        mainHandler.post(() -> notifyStart());
                        return true;
                    case 3:
                        if (playing && resumed) {
                            resumed = false;
                            audioTrack.pause();
                            // flush() drops audio written but not yet played, so the pause takes
                            // effect at once and resume does not replay stale data.
                            audioTrack.flush();
                            sampleCount = 0;
                            squareSum = 0;
                            waveBuffer.clear();
                            // Removing the pending frame message halts the loop; resume and seek
                            // restart it.
                            playerHandler.removeMessages(6);
                            mainHandler.post(() -> notifyStop());
                        }
                        return true;
                    case 4:
                        if (playing && !resumed) {
                            resumed = true;
                            audioTrack.play();
                            // Only one frame message may be pending, because a second would run
                            // two interleaved loops.
                            if (!playerHandler.hasMessages(6)) {
                                playerHandler.sendEmptyMessage(6);
                            }
                            // Listeners learn of the resume through onFinish, posted to the main
                            // thread.
                            mainHandler.post(() -> notifyFinish());
                        }
                        return true;
                    case 5:
                        if (playing) {
                            // The seek flushes queued audio and moves the renderer. While paused,
                            // the one frame message writes and reports a frame at the new position
                            // but neither advances nor reposts.
                            audioTrack.flush();
                            int position = (Integer) msg.obj;
                            renderer.seek(position);
                            if (!playerHandler.hasMessages(6)) {
                                playerHandler.sendEmptyMessage(6);
                            }
                        }
                        return true;
                    case 6:
                        if (playing) {
                            // relayout() runs on every frame before the renderer is asked whether
                            // it is finished.
                            renderContext.relayout();

                            if (renderer.isFinished()) {
                                // At the end, playback loops from 0 when isRunning() returns true.
                                // Otherwise resumed is cleared and no frame message is posted, so
                                // the loop idles until a seek or resume.
                                if (isRunning()) {
                                    resumed = true;
                                    seekTo(0);
                                } else {
                                    resumed = false;
                                }
                            } else {
                                renderer.apply(currentFrame);
                                ByteBuffer buffer = currentFrame.getBuffer();
                                ((Buffer) buffer).position(currentFrame.getOffset());
                                ((Buffer) buffer).limit(currentFrame.getOffset() + currentFrame.getSize());
                                analyzeSamples(buffer);
                                ((Buffer) buffer).position(currentFrame.getOffset());
                                ((Buffer) buffer).limit(currentFrame.getOffset() + currentFrame.getSize());
                                // From API 21 the ByteBuffer is written directly with
                                // WRITE_BLOCKING; earlier releases copy it into a byte array, and
                                // that write also blocks in stream mode.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    audioTrack.write(buffer, currentFrame.getSize(), AudioTrack.WRITE_BLOCKING);
                                } else {
                                    byte[] bytes = new byte[currentFrame.getSize()];
                                    buffer.get(bytes);
                                    audioTrack.write(bytes, 0, bytes.length);
                                }

                                // The position reported is the renderer time of the frame just
                                // written, read before advance().
                                progressNotifier.setPosition(renderer.getTime());
                                if (resumed) {
                                    renderer.advance();
                                    // ended is read after advance(), so it is true when the frame
                                    // just written was the last one.
                                    progressNotifier.setEnded(renderer.isFinished());
                                    playerHandler.sendEmptyMessage(6);
                                }
                                // Removing the earlier post first keeps one notifier queued, and
                                // it reports the latest position.
                                mainHandler.removeCallbacks(progressNotifier);
                                mainHandler.post(progressNotifier);
                            }
                        }
                        return true;
                    case 7:
                    case 8:
                        // Cleanup is best effort: a failure is logged and the thread still quits.
                        try {
                            renderer.stop();
                            audioTrack.release();
                            sampleCount = 0;
                            squareSum = 0;
                            waveBuffer.clear();
                            currentFrame.recycle();
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }

                        // Only stop() reports onCancel; for an error, the catch below has already
                        // posted notifyError.
                        if (msg.what == 8) {
                            mainHandler.post(() -> notifyCancel());
                        }
                        // Once the looper quits this instance accepts no more messages, so it
                        // cannot play again.
                        playerThread.quit();
                        return true;
                    default:
                        return false;
                }
            } catch (Exception e) {
                // The failure sends message 7 to the front, so resources are freed before any
                // queued frame runs, and listeners get onError on the main thread.
                LogUtils.error(e);
                Message message = Message.obtain();
                message.what = 7;
                playerHandler.sendMessageAtFrontOfQueue(message);
                mainHandler.post(() -> notifyError(e));
            }
            return true;
        }

        // Each notify helper runs on the main thread through mainHandler and calls every listener
        // in turn.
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

        private void notifyError(Exception e) {
            for (Listener listener : listeners) {
                listener.onError(e);
            }
        }
    };

    /**
     * Init is queued here, so the AudioTrack and current frame exist before any later message on
     * this thread uses them.
     */
    public AudioPlayer(Timeline context, AudioSpec source) {
        super(context);
        this.channels = source.getChannelCount();
        this.bitDepth = source.getBitDepth();
        renderer = new OverlayRenderer(context, source);
        playerThread = new HandlerThread("AudioPlayerThread");
        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper(), playbackCallback);
        playerHandler.sendEmptyMessage(1);
    }

    /**
     * Uses the AudioSpec builder's defaults for format and frame size.
     */
    public AudioPlayer(Timeline context) {
        this(context, new AudioSpec.AudioSpecBuilder().build());
    }

    public void start() {
        playerHandler.sendEmptyMessage(2);
    }

    public void pause() {
        playerHandler.sendEmptyMessage(3);
    }

    public void resume() {
        playerHandler.sendEmptyMessage(4);
    }

    /**
     * Only the newest pending seek is kept: older ones are removed before this one is queued, so
     * fast scrubbing does not replay every position.
     */
    public void seekTo(int progress) {
        Message message = Message.obtain(playerHandler, 5);
        message.obj = progress;
        playerHandler.removeMessages(5);
        playerHandler.sendMessage(message);
    }

    /**
     * Queued behind any pending message, so a frame already queued still plays before the thread
     * shuts down.
     */
    public void stop() {
        playerHandler.sendEmptyMessage(8);
    }


    /**
     * The runnable runs on the player thread between messages, never during one.
     */
    public void runOnPlaybackThread(Runnable runnable) {
        playerHandler.post(runnable);
    }

    /**
     * Dispatches on bit depth and skips any other depth. Every read advances the buffer's
     * position.
     */
    private void analyzeSamples(ByteBuffer buffer) {
        // MEDIA THREAD!!!
        if (!sampling) return;
        // Append to wave data
        switch (bitDepth) {
            case 8:
                analyze8Bit(buffer);
                break;
            case 16:
                analyze16Bit(buffer);
                break;
            case 32:
                analyze32Bit(buffer);
                break;
        }
    }

    /**
     * Each byte is read as signed and divided by 128, so 64 gives 0.5. For stereo only the first
     * channel is kept.
     */
    private void analyze8Bit(ByteBuffer buffer) {
        final int samples = buffer.remaining() / channels;
        for (int i = 0; i < samples; i++) {
            float sample = buffer.get() / (float) 0x80;
            if (channels == 2) buffer.get();  // Ignore second channel
            accumulateSample(sample);
        }
    }

    /**
     * Little-endian: the low byte is masked and the high byte keeps its sign through the shift.
     * Example: bytes 0x00, 0x40 give 0x4000, and 16384 / 32768 = 0.5; bytes 0xFF, 0xFF give -1.
     */
    private void analyze16Bit(ByteBuffer buffer) {
        final int samples = buffer.remaining() / channels / 2;
        for (int i = 0; i < samples; i++) {
            int sample1 = buffer.get() & 0xFF;  // LSB
            int sample2 = buffer.get() << 8;
            float sample = (sample1 | sample2) / (float) 0x8000;
            if (channels == 2) {
                buffer.get();
                buffer.get();  // Ignore second channel
            }
            accumulateSample(sample);
        }
    }

    /**
     * The same little-endian assembly over four bytes: the top byte's sign carries through the
     * shift, and the result is divided by 2^31. Example: bytes 00 00 00 40 give 0x40000000, which
     * is 0.5.
     */
    private void analyze32Bit(ByteBuffer buffer) {
        final int samples = buffer.remaining() / channels / 4;
        for (int i = 0; i < samples; i++) {
            long sample1 = buffer.get() & 0xFF;
            long sample2 = (buffer.get() & 0xFF) << 8;
            long sample3 = (buffer.get() & 0xFF) << 16;
            long sample4 = buffer.get() << 24;
            float sample = (sample1 | sample2 | sample3 | sample4) / (float) 0x80000000L;
            if (channels == 2) {
                buffer.get();
                buffer.get();
                buffer.get();
                buffer.get();  // Ignore second channel
            }
            accumulateSample(sample);
        }
    }

    /**
     * The count is checked before the new sample is added, so with windowSize 4 the fifth call
     * emits the window and then starts the next window with its own sample.
     */
    private void accumulateSample(float sample) {
        // MEDIA THREAD!!!
        // Add sample to window
        if (sampleCount == windowSize) {
            // The RMS maps to a signed byte as rms * 512 - 128, then clamped: RMS 0 gives -128,
            // 0.25 gives 0, and 0.5 or more gives 127.
            double rms = Math.sqrt(squareSum / windowSize);
            float rms2 = (float) rms * 2;
            rms2 = rms2 * 0x100;
            float converted = rms2 - 0x80;
            converted = MathUtils.clamp(converted, Byte.MIN_VALUE, Byte.MAX_VALUE);
            byte sample2 = (byte) converted;
            waveBuffer.add(new byte[]{sample2});
            sampleCount = 0;
            squareSum = 0;
            // Only whole chunks leave the buffer. With the defaults each chunk covers 1024
            // windows, about 4096 samples of one channel, and any remainder waits for the next
            // frame.
            if (waveBuffer.size() >= chunkSize) {
                // Read and discard
                byte[] pcmData = new byte[chunkSize];
                waveBuffer.toNativeArray(pcmData, 0, chunkSize);
                waveBuffer.remove(0, chunkSize);
                // A fresh array for each chunk, because the main thread reads it after the buffer
                // has moved on.
                mainHandler.post(() -> emitWaveform(pcmData));
            }
        }
        sampleCount++;
        squareSum += (sample * sample);
    }

    private void emitWaveform(byte[] pcmData) {
        // MAIN THREAD!!!
        if (pcmListener != null) pcmListener.onPcmChunk(pcmData);
    }


    /**
     * The fields are volatile because the player thread writes them and the main thread reads them
     * in run(). A run may report a newer position than the one current when it was posted.
     */
    class ProgressNotifier implements Runnable {

        private volatile int position;
        private volatile boolean ended;

        void setPosition(int position) {
            this.position = position;
        }

        void setEnded(boolean ended) {
            this.ended = ended;
        }

        @Override
        public void run() {
            // MAIN THREAD!!!

            if (ended) {
                LogUtils.debug("player end time:" + position);
            }

            for (Listener listener : listeners) {
                listener.onFrame(position, ended);
            }
        }
    }

}
