/*
 * Plays a video file by decoding it into a GPU surface texture and drawing each frame into every
 * registered preview surface, looping to the start at the end. start builds a VideoPlayer decoder
 * and a FrameSourceHandler on its own HandlerThread, and pause, resume, seekTo and stop fan out to
 * the handlers. The decoder callbacks do the per-frame work: onFrameBufferAvailable paces frames
 * by timestamp, and onFrameBufferRelease fixes the texture matrix and waits until every preview
 * has drawn the frame. Previews, rotation and the texture listener are read on the decode thread,
 * and the copy-on-write lists tolerate changes during iteration.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.HandlerThread;
import android.text.TextUtils;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class WDDynamicEffectPlayer {

    private String path;

    private VideoPlayer videoPlayer;

    /**
     * Entries are unique by SurfaceTexture identity, and each one removes itself through the
     * release callback set in addPreview.
     */
    private List<WDPreviewSurface> previewSurfaces = new CopyOnWriteArrayList<>();

    private List<FrameSourceHandler> frameServiceHandlers = new CopyOnWriteArrayList<>();

    private WDTextureProcessListener textureProcessListener;

    /**
     * This flag blocks a second start and makes pause, resume and seekTo do nothing until start
     * has run; stop clears it.
     */
    private boolean isStarted = false;

    private GpuSurface gpuSurface;

    private HandlerThread videoThread;

    private HandlerThread audioThread;

    private RotationType rotationType = RotationType.ROTATION_TYPE_0;

    public WDDynamicEffectPlayer(GpuSurface gpuSurface) {
        this.gpuSurface = gpuSurface;
    }

    public WDDynamicEffectPlayer() {
        this(GpuSurface.getDefault());
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    public synchronized void start() {
        // A second start and a missing path both end here with the same warning, so call setPath
        // before start.
        if (isStarted || TextUtils.isEmpty(path)) {
            LogUtils.warn("media player is need path");
            return;
        }
        isStarted = true;
        videoThread = new HandlerThread("VideoDecodeThread");
        audioThread = new HandlerThread("VideoDecodeThread");
        videoThread.start();
        audioThread.start();

        // A fresh decoder and texture are built on each start, because onFrameStop releases the
        // previous decoder's surface texture.
        videoPlayer = new VideoPlayer(path);
        frameServiceHandlers.add(new FrameSourceHandler(videoThread.getLooper(), videoPlayer));

        for (FrameSourceHandler frameServiceHandler : frameServiceHandlers) {
            frameServiceHandler.start();
        }
    }

    /**
     * Pause video.
     */
    public synchronized void pause() {
        if (!isStarted) return;

        for (FrameSourceHandler frameServiceHandler : frameServiceHandlers) {
            frameServiceHandler.pause();
        }
    }

    public synchronized String getPath() {
        return path;
    }

    /**
     * Resume video.
     */
    public synchronized void resume() {
        if (!isStarted) return;
        for (FrameSourceHandler frameServiceHandler : frameServiceHandlers) {
            frameServiceHandler.resume();
        }
    }

    /**
     * This method is not synchronized and reads videoPlayer directly, so call it only between
     * start and release.
     */
    public int getVideoHeight() {
        return videoPlayer.getVideoHeight();
    }


    /**
     * videoPlayer stays set after stop, so setRotationType can still reach refreshFrame; only
     * release clears it. quitSafely lets messages already queued finish.
     */
    public synchronized void stop() {
        for (FrameSourceHandler frameServiceHandler : frameServiceHandlers) {
            frameServiceHandler.stop();
        }
        frameServiceHandlers.clear();
        if (videoThread != null) {
            videoThread.quitSafely();
            videoThread = null;
        }
        if (audioThread != null) {
            audioThread.quitSafely();
            audioThread = null;
        }
        isStarted = false;
    }

    public synchronized void seekTo(long timeUs) {
        if (!isStarted) return;
        for (FrameSourceHandler frameServiceHandler : frameServiceHandlers) {
            frameServiceHandler.seekTo(timeUs);
        }
    }

    /**
     * Previews are released after stop, and each release also fires its own removal callback
     * before the list is cleared.
     */
    public synchronized void release() {
        stop();
        for (WDPreviewSurface previewSurface : previewSurfaces) {
            previewSurface.release();
        }
        previewSurfaces.clear();
        videoPlayer = null;
    }

    /**
     * Not synchronized; it relies on the copy-on-write list. A null surface gives null, and a
     * surface already added gives its existing wrapper, so one texture never gets two previews.
     */
    public WDPreviewSurface addPreview(SurfaceTexture surface) {
        if (surface == null) {
            return null;
        }
        for (WDPreviewSurface previewSurface : previewSurfaces) {
            if (previewSurface.getSurface() == surface) {
                return previewSurface;
            }
        }
        WDPreviewSurface previewSurface = new WDPreviewSurface(gpuSurface, surface);
        ListUtils.add(previewSurfaces, previewSurface);
        previewSurface.addReleaseCallBack(surface1 -> ListUtils.remove(previewSurfaces, surface1));
        return previewSurface;
    }


    public synchronized void setTextureProcessListener(WDTextureProcessListener listener) {
        textureProcessListener = listener;
    }

    /**
     * While paused, refreshFrame redraws the last frame with the new rotation. During playback the
     * next frame picks up the change.
     */
    public synchronized void setRotationType(RotationType rotationType) {
        this.rotationType = rotationType;
        if (videoPlayer != null) {
            videoPlayer.refreshFrame();
        }
    }


    class VideoPlayer extends VideoDecoder {

        private long prevFramePlayTime;
        private long prevPresentationUs;

        float[] textureMatrix = MatrixUtils.newMatrix();

        private final GpuSurface.EGLSurfaceTexture surfaceTexture;
        private final int textureId;

        public VideoPlayer(String path) {
            super(path);
            surfaceTexture = gpuSurface.newSurfaceTexture();
            // The decoder renders into this surface, and the previews sample the same frame
            // through textureId.
            setOutputSurface(surfaceTexture.getSurface());
            textureId = surfaceTexture.getTextureId();
        }

        @Override
        public void onSizeChange(int width, int height) {

        }

        @Override
        public int getVideoWidth() {
            // Reports half the decoded width, and that halved value feeds the preview input sizes
            // and PlayInfo.
            return super.getVideoWidth() / 2;
        }

        @Override
        public void onFrameSeekTo(long positionUs) {
            super.onFrameSeekTo(positionUs);
            // Clearing the pacing clock lets the first frame after a seek show at once instead of
            // waiting out the timestamp gap.
            prevFramePlayTime = 0;
        }

        @Override
        public void onFrameSetup() {
            super.onFrameSetup();

            MediaFormat videoFormat = getFrameExtractor().getVideoFormat();
            MediaFormat audioFormat = getFrameExtractor().getAudioFormat();
            File file = new File(WDDynamicEffectPlayer.this.getPath());
            long file_size = file.length();
            PlayInfo playInfo = new PlayInfo();
            playInfo.durationUs = getDurationUs();
            playInfo.fileSize = file_size;
            playInfo.videoWidth = getVideoWidth();
            playInfo.videoHeight = getVideoHeight();
            playInfo.videoMimeType = MediaFormatUtils.getString(videoFormat, MediaFormat.KEY_MIME);
            playInfo.fps = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_FRAME_RATE);

            playInfo.audioMimeType = MediaFormatUtils.getString(audioFormat, MediaFormat.KEY_MIME);
            playInfo.audioSampleRate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_SAMPLE_RATE);

            int audioBitrate = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_BIT_RATE);

            if (audioBitrate <= 0) {
                int channelCount = MediaFormatUtils.getInteger(audioFormat, MediaFormat.KEY_CHANNEL_COUNT);
                // Fallback when the format gives no audio bitrate, assuming 16-bit samples: 44100
                // Hz with 2 channels gives 44100*2*16/1024 = 1378, then /11 = 125.
                audioBitrate = playInfo.audioSampleRate * channelCount * 16 / 1024/11;
            } else {
                audioBitrate /= 1024;
            }
            playInfo.audioBitrate = audioBitrate;
            int videoBitrate = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_BIT_RATE);
            if (videoBitrate <= 0 && playInfo.durationUs > 0) {
                float durationS = playInfo.durationUs * 1f / 1000000;
                // Without a stated video bitrate, the file's average rate minus the audio rate is
                // used. For 2,048,000 bytes over 10 s: 2048000/1024*8 = 16000, /10 = 1600, minus
                // 125 gives 1475. The duration check keeps the divisor above zero.
                int allBiet = (int) (file_size / 1024 * 8 / durationS);
                videoBitrate = allBiet - audioBitrate;
            } else {
                videoBitrate /= 1024;
            }
            playInfo.videoBitrate = videoBitrate;
        }

        @Override
        public void onFrameBufferAvailable(FrameBuffer buffer) {
            super.onFrameBufferAvailable(buffer);

            // Times are in microseconds. The first frame, or the first after a seek or pause, only
            // records the wall clock.
            if (prevFramePlayTime <= 0) {
                prevFramePlayTime = System.nanoTime() / 1000;
            } else {
                // The target is the last frame's wall time plus this frame's timestamp gap: last
                // shown at 1,000,000 with a gap of 33,333 gives 1,033,333, so at 1,010,000 the
                // thread sleeps 23 ms. A late frame resets the clock to now, so delays do not pile
                // up.
                long renderAt = prevFramePlayTime + buffer.presentationTimeUs - prevPresentationUs;
                long sleepUs = renderAt - System.nanoTime() / 1000;
                if (sleepUs > 0) {
                    try {
                        Thread.sleep(sleepUs / 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    prevFramePlayTime = renderAt;
                } else {
                    prevFramePlayTime = System.nanoTime() / 1000;
                }
            }
        }

        @Override
        public void onFrameBufferRelease(FrameBuffer buffer) {
            super.onFrameBufferRelease(buffer);

            prevPresentationUs = buffer.presentationTimeUs;
            // Waits for the decoded frame to land in the texture before reading its transform.
            surfaceTexture.awaitFrame();
            surfaceTexture.setRotation(getRotation());
            surfaceTexture.getTransformMatrix(textureMatrix);

            //视频需要翻转，并将采样坐标原点移到左下角
            Matrix.scaleM(textureMatrix, 0, 1, -1, 1);
            // Together with the scale above, this maps a sampling y to 1 - y before the texture
            // transform: y = 0 becomes 1 and y = 1 becomes 0.
            Matrix.translateM(textureMatrix, 0, 0, -1, 0);
            int surfaceSize = previewSurfaces.size();
            if (surfaceSize > 0) {
                // Starting at 1 - n permits means acquire succeeds only after all n previews call
                // back. With 3 previews it starts at -2 and reaches 1 after three releases, which
                // holds the decode thread until every preview has drawn this frame.
                Semaphore semaphore = new Semaphore(1 - surfaceSize);
                for (WDPreviewSurface previewSurface : previewSurfaces) {
                    previewSurface.setInputSize(new Size2(getVideoWidth(), getVideoHeight()));
                    previewSurface.setInputTextureMatrix(textureMatrix);
                    previewSurface.setInputRotationType(rotationType);
                    previewSurface.setTextureProcessListener(textureProcessListener);
                    previewSurface.previewTexture(textureId, prevPresentationUs
                            , () -> semaphore.release()
                    );
                }
                try {
                    semaphore.acquire();
                } catch (Exception e) {

                }
            }

        }

        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            //循环回退到首帧
            for (FrameSourceHandler handler : frameServiceHandlers) {
                // Seeking every handler to 0 after the last frame makes playback loop.
                handler.seekTo(0);
            }
        }

        public void refreshFrame() {
            // Redraws only while paused, and passes no completion callback, so it does not wait
            // for the previews.
            if (!hasPaused()) return;
            int surfaceSize = previewSurfaces.size();
            if (surfaceSize > 0) {
                for (WDPreviewSurface previewSurface : previewSurfaces) {
                    previewSurface.setInputSize(new Size2(getVideoWidth(), getVideoHeight()));
                    previewSurface.setInputTextureMatrix(textureMatrix);
                    previewSurface.setInputRotationType(rotationType);
                    previewSurface.setTextureProcessListener(textureProcessListener);
                    previewSurface.previewTexture(textureId, prevPresentationUs, null);
                }
            }
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            // The texture is released together with the decoder, so this VideoPlayer cannot render
            // after stop.
            surfaceTexture.release();
        }

        @Override
        public void onFramePause() {
            super.onFramePause();
            // Clearing the pacing clock stops resume from sleeping off the paused time.
            prevFramePlayTime = 0;
        }

        @Override
        public void onFrameError(Exception error) {
            super.onFrameError(error);
        }
    }

    /**
     * Stream metadata filled in onFrameSetup through the enclosing class, with bitrates in units
     * of 1024 bits per second.
     */
    public static class PlayInfo {
        /**
         * 音视频时长
         */
        private long durationUs;
        /**
         * 文件大小
         */
        private long fileSize;
        /**
         * 视频帧率
         */
        private float fps;
        /**
         * 视频宽度
         */
        private int videoWidth;
        /**
         * 视频高度
         */
        private int videoHeight;
        /**
         * 视频类型
         */
        private String videoMimeType;
        /**
         * 视频码率
         */
        private int videoBitrate;

        /**
         * 音频类型
         */
        private String audioMimeType;

        /**
         * 音频采样率
         */
        private int audioSampleRate;
        /**
         * 音频码率
         */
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
}
