/*
 * Plays a local media file by decoding video and audio separately, each decoder driven by a
 * FrameSourceHandler on its own HandlerThread. The video decoder renders into a GPU surface
 * texture. After each frame it hands that texture to every registered preview surface, waits until
 * all of them have drawn, and then reports progress to the listeners. The audio decoder writes
 * 16-bit PCM to an AudioTrack. The control methods are synchronized and forward to both handlers.
 * A path must be set before start, and pause, resume and seekTo do nothing until start has run.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.codec.decode.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.codec.decode.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameBuffer;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameSourceHandler;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSurface;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MatrixUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * 多线 独立解码audio/video 的{@link MediaPlayer}。可以设置到{@link WDMediaPlayView}显示
 * 监听回调:{@link MediaPlayerListener}
 * 播放 设置 path -> addPreview or surfaceTexture  ->start
 * 播放中 {@link #seekTo(long)}
 * @see AbsMediaPlayer
 */
public class WDMediaPlayer extends AbsMediaPlayer {

    /**
     * 本地视频path
     */
    private String path;

    /**
     * Kept so setRotationType can redraw the last frame while paused; start creates it and release
     * clears it.
     */
    private VideoPlayer videoPlayer;
    /**
     * Copy-on-write because the video decoder thread iterates this list while addPreview and the
     * preview release callbacks change it.
     */
    private List<WDPreviewSurface> previewSurfaces = new CopyOnWriteArrayList<>();

    /**
     * 解码
     */
    private List<FrameSourceHandler> frameServiceHandlers = new CopyOnWriteArrayList<>();
    /**
     * Blocks a second start, and makes pause, resume and seekTo do nothing until start has run;
     * stop resets it.
     */
    private boolean isStarted = false;
    /**
     * Read by the video decoder at end of stream; when true, both handlers are sent back to
     * position 0.
     */
    private boolean isLoop = true;

    /**
     * Passed to every preview on each frame, so a change shows on the next drawn frame.
     */
    private RotationType rotationType = RotationType.ROTATION_TYPE_0;
    /**
     * Applied to both AudioTrack channels each time an audio buffer is written, unless the decoder
     * is paused.
     */
    private float volume = 1.0f;

    /**
     * 屏幕显示内容
     */
    private WDTextureProcessListener textureProcessListener;

    /**
     * 统计信息
     *
     * @see PlayInfo
     */
    private List<MediaPlayerListener> mediaPlayerListeners = new CopyOnWriteArrayList<>();

    /**
     * Supplies the surface texture the video decoder renders into, and is shared with each preview
     * surface created by addPreview.
     */
    private GpuSurface gpuSurface;

    /**
     * The GpuSurface is used later, when start builds the VideoPlayer and when previews are added.
     */
    public WDMediaPlayer(GpuSurface gpuSurface) {
        this.gpuSurface = gpuSurface;
    }

    /**
     * Falls back to the shared default GpuSurface.
     */
    public WDMediaPlayer() {
        this(GpuSurface.getDefault());
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    /**
     * 开始播放
     * video audio 独立解码器
     */
    public synchronized void start() {
        // An already started player and a missing or empty path both return here, with the same
        // warning.
        if (isStarted || TextUtils.isEmpty(path)) {
            LogUtils.warn("media player is need path");
            return;
        }
        isStarted = true;
        // Each decoder gets its own looper, so a blocking audio write and a video pacing sleep
        // never hold up each other.
        HandlerThread videoForGLThread = new HandlerThread("VideoDecodeThread");
        HandlerThread videoForAudio = new HandlerThread("VideoDecodeThread");
        videoForGLThread.start();
        videoForAudio.start();

        videoPlayer = new VideoPlayer(path);
        AudioPlayer audioPlayer = new AudioPlayer(path);
        // The video handler is added first, so every control call reaches the video decoder before
        // the audio one.
        frameServiceHandlers.add(new FrameSourceHandler(videoForGLThread.getLooper(), videoPlayer));
        frameServiceHandlers.add(new FrameSourceHandler(videoForAudio.getLooper(), audioPlayer));
        for (FrameSourceHandler handler : frameServiceHandlers) {
            handler.start();
        }
    }

    public synchronized void pause() {
        if (!isStarted) {
            return;
        }
        for (FrameSourceHandler handler : frameServiceHandlers) {
            handler.pause();
        }
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized void resume() {
        if (!isStarted) {
            return;
        }
        for (FrameSourceHandler handler : frameServiceHandlers) {
            handler.resume();
        }
    }

    /**
     * Not guarded by isStarted. Clearing the handler list means the next start builds fresh
     * decoders and threads.
     */
    public synchronized void stop() {
        for (FrameSourceHandler handler : frameServiceHandlers) {
            handler.stop();
        }
        frameServiceHandlers.clear();
        isStarted = false;
    }

    /**
     * The position is in microseconds and goes to both decoders, so audio and video seek together.
     */
    public synchronized void seekTo(long positionUs) {
        if (!isStarted) {
            return;
        }
        for (FrameSourceHandler handler : frameServiceHandlers) {
            handler.seekTo(positionUs);
        }
    }


    /**
     * Stops the decoders before releasing the previews, so no frame is handed to a preview after
     * it has been released.
     */
    public synchronized void release() {
        stop();
        for (WDPreviewSurface previewSurface : previewSurfaces) {
            previewSurface.release();
        }
        previewSurfaces.clear();
        mediaPlayerListeners.clear();
        videoPlayer = null;
    }

    /**
     * A SurfaceTexture that is already registered (same instance) returns its existing wrapper,
     * and a null surface returns null. The release callback takes the preview out of the list, so
     * a released preview stops receiving frames.
     */
    @Override
    public WDPreviewSurface addPreview(SurfaceTexture surface) {
        if (surface == null) {
            return null;
        }
        for (WDPreviewSurface currentPreview : previewSurfaces) {
            if (currentPreview.getSurface() == surface) {
                return currentPreview;
            }
        }

        final WDPreviewSurface preview = new WDPreviewSurface(gpuSurface, surface);
        ListUtils.add(previewSurfaces, preview);
        preview.addReleaseCallBack(previewSurface -> ListUtils.remove(previewSurfaces, previewSurface));
        return preview;
    }

    /**
     * Handed to each preview with every frame, so a new listener takes effect on the next frame.
     */
    public synchronized void setTextureProcessListener(
            WDTextureProcessListener textureProcessListener) {
        this.textureProcessListener = textureProcessListener;
    }

    public synchronized void setMediaPlayerListeners(
            List<MediaPlayerListener> mediaPlayerListeners) {
        // The list is copied, not stored as given. It is iterated on decoder threads.
        this.mediaPlayerListeners = new CopyOnWriteArrayList<>(mediaPlayerListeners);
    }

    public void addMediaPlayListener(MediaPlayerListener mediaPlayerListener) {
        ListUtils.add(mediaPlayerListeners, mediaPlayerListener);
    }

    public void removeMediaPlayListener(MediaPlayerListener mediaPlayerListener) {
        ListUtils.remove(mediaPlayerListeners, mediaPlayerListener);
    }

    public synchronized void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public synchronized boolean isLoop() {
        return isLoop;
    }

    /**
     * While paused, refreshFrame redraws the last texture with the new rotation. During playback
     * the next frame picks it up.
     */
    public synchronized void setRotationType(RotationType rotationType) {
        this.rotationType = rotationType;

        if (videoPlayer != null) {
            videoPlayer.refreshFrame();
        }
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * 视频播放器
     */
    class VideoPlayer extends VideoDecoder {

        /**
         * GL texture id behind the decoder's output surface; each preview draws from it.
         */
        private final int textureId;
        private final GpuSurface.EGLSurfaceTexture surfaceTexture;

        /**
         * The surface texture is created and set as the decoder output in the constructor, before
         * any frame is decoded.
         */
        public VideoPlayer(String path) {
            super(path);
            GpuSurface.EGLSurfaceTexture tempSurfaceTexture = gpuSurface.newSurfaceTexture();
            setOutputSurface(tempSurfaceTexture.getSurface());
            this.surfaceTexture = tempSurfaceTexture;
            textureId = this.surfaceTexture.getTextureId();
        }

        /**
         * Reused for every frame; refreshFrame draws with whatever value the last frame left here.
         */
        float[] textureMatrix = MatrixUtils.newMatrix();

        @Override
        public void onFrameSeekTo(long time) {
            super.onFrameSeekTo(time);
            // Clearing the pacing anchor shows the first frame after a seek at once, and pacing
            // restarts from it.
            prevFramePlayTime = 0L;
        }

        /**
         * Builds PlayInfo from the extracted formats and the file length, with bitrates in units
         * of 1024 bits per second, and delivers it to listeners on the decoder thread.
         */
        @Override
        public void onFrameSetup() {
            super.onFrameSetup();

            MediaFormat videoFormat = getFrameExtractor().getVideoFormat();
            MediaFormat audioFormat = getFrameExtractor().getAudioFormat();
            File moviePath = new File(WDMediaPlayer.this.getPath());
            final long movieSize = moviePath.length();

            PlayInfo playInfo = new PlayInfo();
            playInfo.durationUs = getDurationUs();
            playInfo.fileSize = movieSize;
            playInfo.videoWidth = getVideoWidth();
            playInfo.videoHeight = getVideoHeight();
            playInfo.videoMimeType = MediaFormatUtils.getString(videoFormat, MediaFormat.KEY_MIME);
            playInfo.fps = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_FRAME_RATE);

            playInfo.audioMimeType = MediaFormatUtils.getString(audioFormat, MediaFormat.KEY_MIME);
            playInfo.audioSampleRate = MediaFormatUtils
                    .getInteger(audioFormat, MediaFormat.KEY_SAMPLE_RATE);

            int audioBitrate = MediaFormatUtils
                    .getInteger(audioFormat, MediaFormat.KEY_BIT_RATE);

            // Used when the format has no audio bitrate. Example: 44100 Hz stereo gives
            // 44100*2*16/1024 = 1378, and 1378/11 = 125.
            if (audioBitrate <= 0) {
                int audioChannel = MediaFormatUtils
                        .getInteger(audioFormat, MediaFormat.KEY_CHANNEL_COUNT);
                int bytePerSec = playInfo.audioSampleRate * audioChannel * 16 / 1024;
                audioBitrate = bytePerSec / 11;
            } else {
                audioBitrate = audioBitrate / 1024;
            }
            playInfo.audioBitrate = audioBitrate;

            int videoBitrate = MediaFormatUtils
                    .getInteger(videoFormat, MediaFormat.KEY_BIT_RATE);

            // Used when the format has no video bitrate: the whole file's rate minus audio.
            // Example: a 10,485,760-byte file of 10 s gives 10240*8/10 = 8192, and 8192 - 125 =
            // 8067.
            if (videoBitrate <= 0 && playInfo.durationUs > 0) {
                float durationS = playInfo.durationUs * 1.f / 1000000f;
                int bitrate = (int) (movieSize / 1024 * 8 / durationS);
                videoBitrate = bitrate - audioBitrate;
            } else {
                videoBitrate = videoBitrate / 1024;
            }
            playInfo.videoBitrate = videoBitrate;

            for (MediaPlayerListener listener : mediaPlayerListeners) {
                listener.onPlayInfo(playInfo);
            }
        }

        /**
         * Wall-clock microseconds at which the previous frame was let through; 0 means pacing has
         * no anchor yet.
         */
        private long prevFramePlayTime;
        /**
         * Presentation time of the last released frame; it is both the pacing base and the value
         * reported as progress.
         */
        private long prevPresentationUs;

        /**
         * Paces frames against the wall clock. Example: the previous frame played at 1,000,000 µs
         * with pts 0 and the next pts is 33,333, so the target is 1,033,333. If now is 1,010,000,
         * the thread sleeps about 23 ms.
         */
        @Override
        public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
            super.onFrameBufferAvailable(frameBuffer);

            // The first frame after setup, a seek or a pause only sets the anchor and does not
            // wait.
            if (prevFramePlayTime <= 0L) {
                prevFramePlayTime = System.nanoTime() / 1000L;
                return;
            }

            final long delay = frameBuffer.presentationTimeUs - prevPresentationUs;
            final long desireTime = prevFramePlayTime + delay;
            final long waitingTime = desireTime - System.nanoTime() / 1000L;
            // A late frame re-anchors to the current time, so lateness does not build up into a
            // catch-up burst.
            if (waitingTime <= 0L) {
                prevFramePlayTime = System.nanoTime() / 1000L;
                return;
            }

            try {
                // Converts microseconds to milliseconds; any sub-millisecond remainder is dropped.
                Thread.sleep(waitingTime / 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The anchor moves to the target time, not the actual wake time, so sleep rounding
            // does not build up from frame to frame.
            prevFramePlayTime = desireTime;
        }

        @Override
        public void onFrameBufferRelease(FrameBuffer frameBuffer) {
            super.onFrameBufferRelease(frameBuffer);
            prevPresentationUs = frameBuffer.presentationTimeUs;

            //核心是输出到SurfaceTexture 纹理id
            surfaceTexture.awaitFrame();
            surfaceTexture.setRotation(getRotation());
            surfaceTexture.getTransformMatrix(textureMatrix);

            //y 上下翻转
            Matrix.scaleM(textureMatrix, 0, 1f, -1f, 1f);
            // After the flip, this shift maps the texture y to 1 - y, so 0 becomes 1 and 1 becomes
            // 0 and the coordinates stay in the 0..1 range.
            Matrix.translateM(textureMatrix, 0, 0, -1f, 0f);

            final int size = previewSurfaces.size();
            if (size > 0) {
                // The semaphore starts with 1 - size permits, so acquire blocks until every
                // preview's draw callback has run and released one permit.
                Semaphore wait = new Semaphore(1 - size);
                for (WDPreviewSurface current : previewSurfaces) {
                    Size2 inputSize = new Size2(getVideoWidth(), getVideoHeight());
                    current.setInputSize(inputSize);
                    current.setInputTextureMatrix(textureMatrix);
                    current.setInputRotationType(rotationType);
                    current.setTextureProcessListener(textureProcessListener);
                    current.previewTexture(textureId, prevPresentationUs, () -> {
                        wait.release();
                    });
                }
                // If the wait is interrupted, the frame goes on before every preview has drawn,
                // and progress is still reported.
                try {
                    wait.acquire();
                } catch (Exception e) {

                }
            }
            // Reported only after all previews have drawn, in microseconds of presentation time.
            for (MediaPlayerListener mediaPlayerListener : mediaPlayerListeners) {
                mediaPlayerListener.onPlayProgress(prevPresentationUs);
            }
        }


        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            for (MediaPlayerListener mediaPlayerListener : mediaPlayerListeners) {
                mediaPlayerListener.onPlayEnd();
            }

            //播放完毕 重新设置 时间
            if (isLoop()) {
                for (FrameSourceHandler item : frameServiceHandlers) {
                    item.seekTo(0L);
                }
            }
        }

        /**
         * Redraws only while paused, from the last texture and matrix, without waiting for the
         * draws (no callback).
         */
        public void refreshFrame() {
            if (!hasPaused()) {
                return;
            }
            final int size = previewSurfaces.size();

            if (size > 0) {
                for (WDPreviewSurface current : previewSurfaces) {
                    Size2 inputSize = new Size2(getVideoWidth(), getVideoHeight());
                    current.setInputSize(inputSize);
                    current.setInputTextureMatrix(textureMatrix);
                    current.setInputRotationType(rotationType);
                    current.setTextureProcessListener(textureProcessListener);
                    current.previewTexture(textureId, prevPresentationUs, null);
                }
            }
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            surfaceTexture.release();
        }

        @Override
        public void onFramePause() {
            super.onFramePause();
            prevFramePlayTime = 0L;
        }

        @Override
        public void onFrameError(Exception e) {
            super.onFrameError(e);
            for (MediaPlayerListener mediaPlayerListener : mediaPlayerListeners) {
                mediaPlayerListener.onPlayerError(e);
            }
        }
    }

    /**
     * 音频播放器
     */
    class AudioPlayer extends AudioDecoder {

        /**
         * Created in onFrameSetup and set to null by onFrameStop; buffers that arrive while it is
         * null are dropped.
         */
        private AudioTrack audioTrack;

        public AudioPlayer(String path) {
            super(path);
        }

        /**
         * Sets up a streaming 16-bit PCM AudioTrack, mono for one channel and stereo otherwise,
         * and starts playing it at once.
         */
        @Override
        public void onFrameSetup() {
            super.onFrameSetup();
            MediaFormat inputFormat = getInputFormat();
            final int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            final int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            final int maxInputSize = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            // Two bytes per 16-bit sample for each channel.
            final int FRAME_SIZE_IN_BYTES = 2 * channelCount;

            int channelConfiguration = channelCount == 1 ?
                    AudioFormat.CHANNEL_OUT_MONO :
                    AudioFormat.CHANNEL_OUT_STEREO;
            final int minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Four times the platform minimum, or the format's max input size if getMinBufferSize
            // returns an error value (zero or below).
            int bufferSize = minBufferSize > 0 ? minBufferSize * 4 : maxInputSize;
            int frameCount = bufferSize / FRAME_SIZE_IN_BYTES;
            // Rounds down to whole frames. Example: mono (2-byte frames) with 1001 bytes gives 500
            // frames, so 1000 bytes.
            int audioBufferSize = frameCount * FRAME_SIZE_IN_BYTES;
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT,
                    audioBufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }

        @Override
        public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
            super.onFrameBufferAvailable(frameBuffer);

            if (audioTrack == null) {
                return;
            }

            // A buffer that arrives while paused is still written, but at zero volume.
            if (hasPaused()) {
                audioTrack.setStereoVolume(0f, 0f);
            } else {
                audioTrack.setStereoVolume(volume, volume);
            }
            ByteBuffer byteBuffer = frameBuffer.getBuffer();
            // API 23 and up also passes the presentation timestamp, API 21 and up writes the
            // ByteBuffer directly, and older levels copy into a byte array.
            if (Build.VERSION.SDK_INT >= 23) {
                audioTrack.write(
                        byteBuffer,
                        frameBuffer.size,
                        AudioTrack.WRITE_BLOCKING,
                        frameBuffer.presentationTimeUs);

            } else if (Build.VERSION.SDK_INT >= 21) {
                audioTrack.write(
                        byteBuffer,
                        frameBuffer.size,
                        AudioTrack.WRITE_BLOCKING);
            } else {
                byte[] bytes = new byte[frameBuffer.size];
                byteBuffer.get(bytes);
                audioTrack.write(bytes, 0, frameBuffer.size);
            }
        }

        @Override
        public void onFrameError(Exception e) {
            super.onFrameError(e);
            for (MediaPlayerListener mediaPlayerListener : mediaPlayerListeners) {
                mediaPlayerListener.onPlayerError(e);
            }
        }
    }

    /**
     * Filled once per video setup in onFrameSetup and read through getters; bitrates are in units
     * of 1024 bits per second.
     */
    public static class PlayInfo {

        private long durationUs;
        private long fileSize;
        private float fps;

        private int videoWidth;
        private int videoHeight;
        private String videoMimeType;
        private int videoBitrate;

        private String audioMimeType;
        private int audioSampleRate;
        private int audioBitrate;

        public long getDurationUs() {
            return durationUs;
        }

        public long getFileSize() {
            return fileSize;
        }

        public float getFps() {
            return fps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public String getVideoMimeType() {
            return videoMimeType;
        }

        public int getVideoBitrate() {
            return videoBitrate;
        }

        public String getAudioMimeType() {
            return audioMimeType;
        }

        public int getAudioSampleRate() {
            return audioSampleRate;
        }

        public int getAudioBitrate() {
            return audioBitrate;
        }
    }

    /**
     * Callbacks run on the decoder threads. Video drives progress and end, both decoders report
     * errors, and onPlayInfo follows each video setup.
     */
    public interface MediaPlayerListener {
        void onPlayEnd();

        void onPlayProgress(long presentationTimeUs);

        void onPlayInfo(PlayInfo playInfo);

        void onPlayerError(Exception e);
    }

}
