/*
 * Plays decoded PCM audio frames through an Android AudioTrack, driven by the callbacks of
 * BasePlayer. onPlayPrepare builds the AudioTrack from the render's channel count, sample rate and
 * bit depth and derives the frame interval; onFrameProcess writes each frame's bytes into it;
 * onNextPresentationTime paces playback against the system clock. Start, pause, resume and stop
 * map onto play, pause and release of that same AudioTrack, and each of them does nothing while it
 * is null. The clock anchor preTimePlayUs is reset on seek, resume and stop so pacing restarts
 * from the next frame.
 */
package com.jalnelix.android.lib.media.mediakit.v2.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrackRender;

import java.nio.ByteBuffer;

/**
 * 音轨播放器
 *
 * @see BasePlayer
 */
public class WDAudioPlayer
        extends BasePlayer<AudioTrackRender, com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack, AudioFrame> implements AudioPlayer {

    /**
     * Default frame interval in microseconds, used until onPlayPrepare replaces it with one
     * derived from the sample rate.
     */
    private static final int AUDIO_FRAME_INTERVAL = 21333;

    private final String TAG = WDAudioPlayer.class.getSimpleName();
    /**
     * Null until onPlayPrepare succeeds and again after onPlayStop; every method here checks it
     * before use.
     */
    AudioTrack audioTrack = null;

    private long prevPlayTimeUs = -1;

    /**
     * 音频帧间隔 单位us
     */
    private long frameInterval = AUDIO_FRAME_INTERVAL;

    /**
     * System time in microseconds of the previous pacing step, or -1 when the next step must start
     * a new anchor.
     */
    private long preTimePlayUs = -1;

    public WDAudioPlayer() {
        super("AudioPlayerThread");

    }

    public void setTrackRender(AudioTrackRender trackRender) {
        super.setTrackRender(trackRender);
    }

    /**
     * 音量调整
     *
     * @param volume
     */
    public void setVolume(float volume) {
        // The change is deferred through post and is dropped if no AudioTrack exists when it runs;
        // left and right get the same gain.
        post(() -> {
            if (audioTrack != null) {
                audioTrack.setStereoVolume(volume, volume);
            }
        });
    }

    @Override
    protected void onPrepareTrackRender(AudioTrackRender trackRender) {
        super.onPrepareTrackRender(trackRender);
    }

    @Override
    protected void onPlayPrepare() {
        // Without a render or with an empty track list no AudioTrack is made, so playback stays
        // silent.
        if (getTrackRender() == null || getTrackRender().getTrackList().size() <= 0) {
            Log.i(TAG, " there is not track render");
            return;
        }
        int channelCount = getTrackRender().getChannelCount();
        int sampleRate = getTrackRender().getSampleRate();
        int bitDepth = getTrackRender().getBitNum();

        // A depth of 32 maps to float PCM and 8 to 8-bit PCM; any other depth falls back to
        // 16-bit.
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (bitDepth == 32) {
            audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
        } else if (bitDepth == 8) {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        int bytesPerFrame = 2 * channelCount;
        // Only a count of 1 gives mono; any other count is played as stereo.
        int channelConfiguration = channelCount == 1 ?
                AudioFormat.CHANNEL_OUT_MONO :
                AudioFormat.CHANNEL_OUT_STEREO;
        // Four times the platform minimum, then rounded down to a multiple of bytesPerFrame; for
        // stereo that is 4 bytes, so 56578 becomes 56576.
        int bufferSize =
                4 * AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
        bufferSize /= bytesPerFrame;
        bufferSize *= bytesPerFrame;

        // The stream-mode track is created once the buffer size is fixed; the interval set below
        // uses integer math, 1024 * 1000000 / 44100 giving 23219 µs.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfiguration, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);

        // 帧间隔：1024个采样的时长，单位为us
        frameInterval = 1024 * 1000 * 1000 / sampleRate;
    }

    @Override
    protected void onFrameProcess(long currentTime, AudioFrame frame) {
        if (audioTrack != null) {
            //采样数据缓冲
            ByteBuffer buffer = frame.getBuffer();
            // From API 23 a blocking write also passes the frame's presentation time; API 21 and
            // 22 write the ByteBuffer blocking without it; older levels copy frame.getSize() bytes
            // into an array first, which advances the buffer's position.
            if (Build.VERSION.SDK_INT >= 23) {
                audioTrack.write(buffer, frame.getSize(), AudioTrack.WRITE_BLOCKING, frame.getPresentationTime());
            } else if (Build.VERSION.SDK_INT >= 21) {
                audioTrack.write(buffer, frame.getSize(), AudioTrack.WRITE_BLOCKING);
            } else {
                byte[] samples = new byte[frame.getSize()];
                buffer.get(samples);
                audioTrack.write(samples, 0, samples.length);
            }
        }
    }

    public com.jalnelix.android.lib.media.mediakit.v2.track.AudioTrack getAudioTrack() {
        // Returns the track only when the render holds exactly one; zero or several tracks give
        // null.
        if (null == getTrackRender() || !(getTrackRender().getTrackList().size() == 1)) {
            return null;
        }
        return getTrackRender().getTrackList().get(0);
    }

    /**
     * 使用系统时间来同步
     */
    @Override
    protected long onNextPresentationTime(long currentTime) {
        int count = 1;
        // The first call after a reset only records the clock and advances by one interval.
        if (preTimePlayUs < 0) {
            preTimePlayUs = System.nanoTime() / 1000;
        } else {
            long timePlay = System.nanoTime() / 1000 - preTimePlayUs;
            // Remaining time of the current interval; negative means the previous step overran.
            // With an interval of 23219 µs and 70000 µs elapsed it is -46781, which rounds to 2
            // dropped frames, so count becomes 3.
            long frameDuration = frameInterval - timePlay;
            //丢帧 -
            count += Math.round(Math.max(0, -frameDuration) * 1F / frameInterval);
            //休眠衔接  +
            if (frameDuration > 0) {
                // An early step sleeps the remainder in whole milliseconds, e.g. 13219 µs sleeps
                // 13 ms.
                try {
                    Thread.sleep(frameDuration / 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Re-anchored after any sleep so the next step measures from now.
            preTimePlayUs = System.nanoTime() / 1000;
        }
        // Dropped frames are skipped in the returned time: currentTime + frameInterval * count.
        return currentTime + frameInterval * count;
    }

    @Override
    protected void onPlaySeekTo(long currentTime) {
        super.onPlaySeekTo(currentTime);
        // A seek breaks the time line, so the next pacing step starts a new anchor.
        preTimePlayUs = -1;
    }

    @Override
    protected void onPlayStart() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    protected void onPlayPause() {
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    @Override
    protected void onPlayResume() {
        // Clearing the anchor keeps the paused span from being counted as overrun and dropped.
        preTimePlayUs = -1;
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    protected void onPlayStop() {
        preTimePlayUs = -1;
        if (audioTrack != null) {
            // Released and nulled, so playing again needs a new onPlayPrepare.
            audioTrack.release();
            audioTrack = null;
        }
    }
}
