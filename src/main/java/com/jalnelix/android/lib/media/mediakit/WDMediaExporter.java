/*
 * Exports a video file by running a video pipeline and an optional audio pipeline, each on its own
 * HandlerThread, and feeding both into one FrameMuxer. Callers set the source path, BGM path,
 * size, trim window and rotation, then call generateVideo. If a source path is set, decoded frames
 * are redrawn through a WDPreviewSurface onto a VideoEncoder's input surface. If not, a texture is
 * drawn at 30 fps for the set duration. Audio comes from the BGM path, or else from the source
 * path, and is re-encoded to AAC through a queue. A CountDownLatch sized to the number of tracks
 * makes the video side wait for the audio side before it stops the muxer, reports success and
 * calls stop().
 */
package com.jalnelix.android.lib.media.mediakit;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.jalnelix.android.lib.media.mediakit.codec.decode.AudioDecoder;
import com.jalnelix.android.lib.media.mediakit.codec.decode.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.codec.encode.AudioEncoder;
import com.jalnelix.android.lib.media.mediakit.codec.encode.VideoEncoder;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameBuffer;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameCodec;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameSource;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameSourceHandler;
import com.jalnelix.android.lib.media.mediakit.codec.util.ByteBufferPool;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Viewport;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSurface;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.gpuimage.RotationType;
import com.jalnelix.android.lib.media.mediakit.muxer.FrameMuxer;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;
import com.jalnelix.android.lib.media.mediakit.util.MediaFormatUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the export settings read by the inner pipeline classes, plus the run state that
 * generateVideo creates and stop() tears down.
 */
public class WDMediaExporter {

    private GpuSurface gpuSurface;
    private FrameMuxer frameMuxer;
    /**
     * Kept apart from the list so the audio decoder can seek its own handler back to the trim
     * start when the BGM loops.
     */
    private FrameSourceHandler audioSourceHandler;

    private String path;
    private String bgmPath;
    /**
     * Trim start in microseconds. Values of zero or less mean the start of the source, and values
     * past the end are clamped to the source duration.
     */
    private long startUs;
    /**
     * Trim length in microseconds. Zero or less means "to the end of the source" in the decode
     * paths, but the texture-only path rejects it.
     */
    private long duration;

    /**
     * Width and height of zero or less fall back to the decoded video size, with width and height
     * swapped for 90/270 rotation.
     */
    private int width;
    private int height;
    private Viewport gpuRect;

    private boolean isStarted = false;
    /**
     * One count per running handler. The video side counts down and then awaits, while the audio
     * side only counts down.
     */
    private CountDownLatch countDownLatch;
    /**
     * Holds the video handler first, then the audio handler if there is one. Its size sets both
     * the latch count and the muxer's track count.
     */
    private List<FrameSourceHandler> frameServiceHandlerList = new CopyOnWriteArrayList<>();
    private List<OnEditProcessListener> editProcessListeners = new CopyOnWriteArrayList<>();
    private WDTextureProcessListener textureProcessListener;
    private RotationType rotationType = RotationType.ROTATION_TYPE_0;
    /**
     * When true, audio that reaches the end of its source is replayed from audioStartUs until the
     * shifted timestamp passes audioEndUs.
     */
    private boolean bgmLoop = false;

    public WDMediaExporter() {
        this(GpuSurface.getDefault());
    }

    public WDMediaExporter(GpuSurface gpuSurface) {
        this.gpuSurface = gpuSurface;
    }

    public synchronized void setPath(String path) {
        this.path = path;
    }

    public synchronized void setBGMPath(String bgmPath) {
        this.bgmPath = bgmPath;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public synchronized void setPreviewRect(Viewport gpuRect) {
        this.gpuRect = gpuRect;
    }

    /**
     * Does nothing if a run is already active or savePath is empty. The muxer is created before
     * the encoders because each encoder captures it in its constructor.
     */
    public synchronized void generateVideo(String savePath) {
        if (isStarted) return;
        if (TextUtils.isEmpty(savePath)) return;

        isStarted = true;

        frameMuxer = new FrameMuxer(savePath);
        frameMuxer.setup();

        HandlerThread encodeHandlerThread = new HandlerThread("VideoEncodeThread");
        encodeHandlerThread.start();

        // An empty source path selects the texture-only encoder. Otherwise the source file is
        // decoded and re-encoded.
        if (TextUtils.isEmpty(path)) {
            // 纯Texture编码
            VideoTextureEncoder videoEncoder = new VideoTextureEncoder(frameMuxer);
            frameServiceHandlerList.add(new FrameSourceHandler(encodeHandlerThread.getLooper(), videoEncoder));
        } else {
            // 解码编码
            VideoDecodeEncoder videoEncoder = new VideoDecodeEncoder(path, frameMuxer);
            frameServiceHandlerList.add(new FrameSourceHandler(encodeHandlerThread.getLooper(), videoEncoder));
        }

        String audioPath;
        // 如果有BGM的话，单独导出音频，如果没有BGM的话，则从视频里面导出音频
        if (TextUtils.isEmpty(bgmPath)) {
            audioPath = path;
        } else {
            audioPath = bgmPath;
        }
        // If both paths are empty, no audio handler is added. The latch and the track count are
        // then 1.
        if (!TextUtils.isEmpty(audioPath)) {
            HandlerThread audioHandlerThread = new HandlerThread("AudioEncodeThread");
            audioHandlerThread.start();
            AudioDecodeEncoder audioEncoder = new AudioDecodeEncoder(audioPath, frameMuxer);
            audioSourceHandler =
                    new FrameSourceHandler(audioHandlerThread.getLooper(), audioEncoder);

            frameServiceHandlerList.add(audioSourceHandler);
        }

        // Example: source and BGM set gives two handlers, so the latch starts at 2 and the muxer
        // is told 2 tracks. Both are set before any handler starts, so no callback sees a missing
        // latch.
        countDownLatch = new CountDownLatch(frameServiceHandlerList.size());
        frameMuxer.setTrackSize(frameServiceHandlerList.size());

        for (FrameSourceHandler frameServiceHandler : frameServiceHandlerList) {
            frameServiceHandler.start();
        }
    }

    /**
     * Ignored while running, because the pipelines read startUs only once, in their onFrameSetup.
     */
    public synchronized void setStartUs(long startUs) {
        if (isStarted) return;
        this.startUs = startUs;
    }

    public synchronized void setDurationUs(long duration) {
        if (isStarted) return;
        this.duration = duration;
    }

    public void addEditProcessListener(OnEditProcessListener processListener) {
        ListUtils.add(editProcessListeners, processListener);
    }

    public void removeEditProcessListener(OnEditProcessListener processListener) {
        ListUtils.remove(editProcessListeners, processListener);
    }

    public synchronized void setTextureProcessListener(WDTextureProcessListener textureProcessListener) {
        this.textureProcessListener = textureProcessListener;
    }

    public void setBgmLoop(boolean bgmLoop) {
        this.bgmLoop = bgmLoop;
    }

    /**
     * Guarded by isStarted, so repeat calls do nothing. The list is cleared so the next
     * generateVideo starts with no old handlers, and nulling the latch makes late end callbacks
     * skip the countdown.
     */
    public synchronized void stop() {
        if (!isStarted) return;
        isStarted = false;

        for (FrameSourceHandler service : frameServiceHandlerList) {
            service.stop();
        }
        frameServiceHandlerList.clear();
        audioSourceHandler = null;

        countDownLatch = null;
    }

    public synchronized void setInputRotationType(RotationType rotationType) {
        this.rotationType = rotationType;
    }

    /**
     * Decodes the source into a SurfaceTexture, renders each frame with rotation, crop and texture
     * processing onto the encoder's input surface, and writes the encoded output as a muxer track.
     */
    class VideoDecodeEncoder extends VideoDecoder {

        private GpuSurface.EGLSurfaceTexture surfaceTexture;
        private VideoEncoder videoEncoder;
        private FrameMuxer frameMuxer;
        private WDPreviewSurface previewSurface;

        private int textureId;
        private int trackIndex;
        /**
         * Spacing in microseconds between padding frames, set to 1000000/30 = 33333 once the
         * format is known.
         */
        private long disUs;

        private long videoStartUs;
        private long videoEndUs;

        /**
         * The decoder renders into the SurfaceTexture's surface, so each decoded frame shows up in
         * textureId instead of a CPU buffer.
         */
        public VideoDecodeEncoder(String path, FrameMuxer frameMuxer) {
            super(path);
            surfaceTexture = gpuSurface.newSurfaceTexture();
            this.setOutputSurface(surfaceTexture.getSurface());
            this.textureId = surfaceTexture.getTextureId();

            this.frameMuxer = frameMuxer;
            videoEncoder = new VideoEncoder();
            videoEncoder.addFrameBufferListener(encodeFrameBufferListener);
            videoEncoder.addMediaFormatListener(mediaFormatListener);
            videoEncoder.addFrameErrorListener(frameErrorListener);
        }

        private FrameSource.FrameBufferListener encodeFrameBufferListener = new FrameSource.FrameBufferListener() {
            @Override
            public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
                // Timestamps are shifted so the output starts at zero. Example: start 2,000,000,
                // end 7,000,000 and pts 4,500,000 give progress 0.5. Values of 1 or more are
                // dropped, so only onEditSuccess marks completion.
                frameMuxer.write(trackIndex, frameBuffer, (frameBuffer.presentationTimeUs - videoStartUs));
                float curProcess = (frameBuffer.presentationTimeUs - videoStartUs) * 1.0f / (videoEndUs - videoStartUs);
                if (curProcess >= 1) return;
                for (OnEditProcessListener listener : editProcessListeners) {
                    listener.onEditProcess(curProcess);
                }
            }

            @Override
            public void onFrameBufferEnd() {
                try {
                    if (countDownLatch != null) {
                        countDownLatch.countDown();
                        countDownLatch.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                frameMuxer.stop(true);
                for (OnEditProcessListener listener : editProcessListeners) {
                    listener.onEditSuccess();
                }
                WDMediaExporter.this.stop();
            }
        };

        private FrameSource.MediaFormatListener mediaFormatListener = new FrameSource.MediaFormatListener() {
            @Override
            public void onMediaFormatChanged(MediaFormat mediaFormat) {
                // The track is added only once the encoder reports its real output format, and the
                // muxer is started right after.
                trackIndex = frameMuxer.addTrack(mediaFormat);
                frameMuxer.start();
            }
        };

        private FrameSource.FrameErrorListener frameErrorListener = new FrameSource.FrameErrorListener() {
            @Override
            public void onFrameError(Exception e) {
                for (OnEditProcessListener listener : editProcessListeners) {
                    listener.onEditError(e);
                }
            }
        };

        @Override
        public void onFrameSetup() {
            super.onFrameSetup();
            videoStartUs = startUs;
            if (videoStartUs <= 0) {
                videoStartUs = 0;
            } else if (videoStartUs > getDurationUs()) {
                videoStartUs = getDurationUs();
            }
            videoEndUs = videoStartUs + duration;
            if (videoEndUs <= videoStartUs) {
                videoEndUs = getDurationUs();
            }
            // seek到指定位置
            this.seekTo(videoStartUs);
        }

        @Override
        public void onMediaFormatChanged(MediaFormat mediaFormat) {
            super.onMediaFormatChanged(mediaFormat);

            // 创建编码器
            if (rotationType == RotationType.ROTATION_TYPE_90 || rotationType == RotationType.ROTATION_TYPE_270) {
                videoEncoder.setWidth(getVideoHeight());
                videoEncoder.setHeight(getVideoWidth());
            } else {
                videoEncoder.setWidth(getVideoWidth());
                videoEncoder.setHeight(getVideoHeight());
            }
            if (width > 0) {
                videoEncoder.setWidth(width);
            }
            if (height > 0) {
                videoEncoder.setHeight(height);
            }
            boolean swapSize = rotationType == RotationType.ROTATION_TYPE_90 || rotationType == RotationType.ROTATION_TYPE_270;
            int encodeWidth = width > 0 ? width : (swapSize ? getVideoHeight() : getVideoWidth());
            int encodeHeight = height > 0 ? height : (swapSize ? getVideoWidth() : getVideoHeight());
            MediaFormat encodeFormat = MediaFormat.createVideoFormat(mediaFormat.getString(MediaFormat.KEY_MIME), encodeWidth, encodeHeight);
            videoEncoder.setInputFormat(encodeFormat);

            // 编码器开始
            videoEncoder.setup();

            // 创建处理器
            if (previewSurface == null) {
                previewSurface = new WDPreviewSurface(gpuSurface, videoEncoder.getInputSurface(), true);
                previewSurface.setInputSize(new Size2(getVideoWidth(), getVideoHeight()));
                previewSurface.setOutputSize(new Size2(width > 0 ? width : getVideoWidth(), height > 0 ? height : getVideoHeight()));
                previewSurface.setInputRotationType(rotationType);
                previewSurface.setPreviewRect(gpuRect);
                previewSurface.setPreviewType(ScaleType.CENTER_CROP);
                previewSurface.setTextureProcessListener(textureProcessListener);
            }

            disUs = 1000000L / 30;
        }

        @Override
        public void onFrameBufferRelease(FrameBuffer frameBuffer) {
            super.onFrameBufferRelease(frameBuffer);
            this.surfaceTexture.awaitFrame();
            float[] textureMatrix = new float[16];
            this.surfaceTexture.setRotation(getRotation());
            this.surfaceTexture.getTransformMatrix(textureMatrix);
            // scaleM then translateM maps texture y to 1 - y, a vertical flip inside the unit
            // square. For example, y = 0 maps to 1 and y = 1 maps to 0.
            Matrix.scaleM(textureMatrix, 0, 1, -1, 1);
            Matrix.translateM(textureMatrix, 0, 0f, -1f, 0f);

            final Semaphore semaphore = new Semaphore(0);
            previewSurface.setInputTextureMatrix(textureMatrix);
            final AtomicReference<Exception> after = new AtomicReference<>(null);
            previewSurface.previewTexture(textureId, frameBuffer.presentationTimeUs, new WDPreviewSurface.OnPreviewCallBack() {
                @Override
                public void onPreviewSuccess() {
                    videoEncoder.next();
                    semaphore.release();
                }

                @Override
                public void onPreviewError(Exception exp) {
                    after.set(exp);
                    semaphore.release();
                }
            });
            try {
                semaphore.acquire();
            } catch (Exception exp) {
            }
            // A render failure reported on the GL callback is rethrown here on the decoder thread.
            if (after.get() != null) {
                throw new RuntimeException(after.get());
            }
            // Stops decoding once the trim end is reached, even if the source has more frames.
            if (frameBuffer.presentationTimeUs >= videoEndUs) {
                end();
            }
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            videoEncoder.stop();
            surfaceTexture.release();
            frameMuxer.stop(false);
        }

        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            if (videoEndUs > getDurationUs()) {
                long lstUs = getDurationUs() + disUs;
                do {
                    final Semaphore semaphore = new Semaphore(0);
                    previewSurface.previewTexture(textureId, lstUs, () -> {
                        videoEncoder.next();
                        semaphore.release();
                    });
                    try {
                        semaphore.acquire();
                    } catch (Exception exp) {
                    }
                    lstUs += disUs;
                } while (lstUs < videoEndUs);

            }
            videoEncoder.end();
            stop();
        }

        @Override
        public void onFrameError(Exception e) {
            super.onFrameError(e);
            for (OnEditProcessListener listener : editProcessListeners) {
                listener.onEditError(e);
            }
        }
    }

    /**
     * Decodes audio into pooled byte buffers queued for an AAC encoder, which pulls them through
     * inputFrameListener, and writes the encoded output as a muxer track.
     */
    class AudioDecodeEncoder extends AudioDecoder {

        private AudioEncoder audioEncoder;
        private FrameMuxer muxer;
        private int trackIndex;

        private ByteBufferPool byteBufferPool;
        private Queue<FrameBuffer> frameBufferQueue;
        /**
         * The value 3333 is replaced by 1000000/30 in onFrameSetup, so the silence padding is
         * spaced 33333 µs apart.
         */
        private long disUs = 3333;

        private long audioStartUs;
        private long audioEndUs;

        /**
         * Offset added to each decoded timestamp on later BGM loops. pts holds the last shifted
         * timestamp, which becomes the next offset.
         */
        private long loopTime = 0;

        private long pts = 0;

        public AudioDecodeEncoder(String path, FrameMuxer frameMuxer) {
            super(path);
            this.byteBufferPool = new ByteBufferPool();
            this.frameBufferQueue = new LinkedBlockingDeque<>();
            this.muxer = frameMuxer;
            this.audioEncoder = new AudioEncoder();
            this.audioEncoder.addFrameBufferListener(encodeFrameBufferListener);
            this.audioEncoder.addMediaFormatListener(mediaFormatListener);
            this.audioEncoder.addFrameErrorListener(frameErrorListener);
            this.audioEncoder.setInputFrameListener(inputFrameListener);
        }

        private FrameSource.FrameBufferListener encodeFrameBufferListener = new FrameSource.FrameBufferListener() {
            @Override
            public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
                muxer.write(trackIndex, frameBuffer, (frameBuffer.presentationTimeUs - audioStartUs));
            }

            @Override
            public void onFrameBufferEnd() {
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
                end();
            }
        };

        private FrameCodec.InputFrameListener inputFrameListener = new FrameCodec.InputFrameListener() {
            @Override
            public void onInputFrameAvailable(FrameBuffer frameBuffer) {
                FrameBuffer tmpBufferInfo = frameBufferQueue.poll();
                if (tmpBufferInfo != null) {
                    // clear() after put resets position and limit. The bytes themselves are
                    // described by the size field copied below.
                    frameBuffer.getBuffer().put(tmpBufferInfo.getBuffer());
                    ((Buffer) frameBuffer.getBuffer()).clear();
                    frameBuffer.presentationTimeUs = tmpBufferInfo.presentationTimeUs;
                    frameBuffer.size = tmpBufferInfo.size;
                    frameBuffer.offset = tmpBufferInfo.offset;
                    frameBuffer.flags = tmpBufferInfo.flags;
                    byteBufferPool.release(tmpBufferInfo.getBuffer());
                }
            }
        };

        private FrameSource.MediaFormatListener mediaFormatListener = new FrameSource.MediaFormatListener() {
            @Override
            public void onMediaFormatChanged(MediaFormat mediaFormat) {
                trackIndex = WDMediaExporter.this.frameMuxer.addTrack(mediaFormat);
                WDMediaExporter.this.frameMuxer.start();
            }
        };

        private FrameSource.FrameErrorListener frameErrorListener = new FrameSource.FrameErrorListener() {
            @Override
            public void onFrameError(Exception e) {
                for (OnEditProcessListener listener : editProcessListeners) {
                    listener.onEditError(e);
                }
                LogUtils.debug(e);
                stop();
            }
        };

        @Override
        public void onFrameSetup() {
            super.onFrameSetup();

            int sampleRate = MediaFormatUtils.getInteger(getInputFormat(), MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = MediaFormatUtils.getInteger(getInputFormat(), MediaFormat.KEY_CHANNEL_COUNT);
            int maxInputSize = MediaFormatUtils.getInteger(getInputFormat(), MediaFormat.KEY_MAX_INPUT_SIZE);

            MediaFormat encodeFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            if (maxInputSize < 1024 * 10) {
                maxInputSize = 1024 * 10;
            }
            MediaFormatUtils.setInteger(encodeFormat, MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            audioEncoder.setInputFormat(encodeFormat);

            audioEncoder.setup();

            disUs = 1000000L / 30;

            // 计算音频开始和结束时间
            audioStartUs = startUs;
            if (audioStartUs <= 0) {
                audioStartUs = 0;
            } else if (audioStartUs > getDurationUs()) {
                audioStartUs = getDurationUs();
            }
            audioEndUs = audioStartUs + duration;
            if (audioEndUs <= audioStartUs) {
                audioEndUs = getDurationUs();
            }
            this.seekTo(audioStartUs);
        }

        @Override
        public void onFrameError(Exception e) {
            super.onFrameError(e);
            muxer.start();
            CountDownLatch latch = countDownLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();

            audioEncoder.stop();
            byteBufferPool.release();
            frameBufferQueue.clear();
        }

        @Override
        public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
            super.onFrameBufferAvailable(frameBuffer);
            pts = frameBuffer.presentationTimeUs + loopTime;
            int flag = frameBuffer.flags;
            int size = frameBuffer.size;
            int offset = frameBuffer.offset;
            if (pts > audioEndUs) {
                flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                size = 0;
                offset = 0;
            } else if (flag == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                return;
            }
            // Only the bytes from offset to offset + size are copied, into a pooled buffer sized
            // for them.
            ByteBuffer decodeBuffer = byteBufferPool.acquire(size, true);
            ((Buffer) frameBuffer.getBuffer()).position(offset);
            ((Buffer) frameBuffer.getBuffer()).limit(offset + size);
            decodeBuffer.put(frameBuffer.getBuffer());
            ((Buffer) decodeBuffer).clear();

            FrameBuffer currentFrameBuffer = new FrameBuffer();
            currentFrameBuffer.setBuffer(decodeBuffer);
            currentFrameBuffer.presentationTimeUs = pts;
            currentFrameBuffer.size = size;
            currentFrameBuffer.offset = offset;
            currentFrameBuffer.flags = flag;
            frameBufferQueue.offer(currentFrameBuffer);
            // The return value of next() is only logged. The chunk stays queued for a later input
            // request.
            if (!audioEncoder.next()) {
                LogUtils.verbose("aaaaaaaaaaa aa");
            }

        }

        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            if (bgmLoop) {
                loopTime = pts;
                if (loopTime< audioEndUs) {
                    // 未到结束时间，下次继续循环
                    if (audioSourceHandler!=null) {
                        audioSourceHandler.seekTo(audioStartUs);
                    }
                } else {
                    audioEncoder.end();
                }
            } else {
                if (audioEndUs > getDurationUs() && !bgmLoop) {
                    // 音频结束后补充静音数据
                    long lstUs = getDurationUs() + disUs;
                    do {
                        FrameBuffer currentFrameBuffer = new FrameBuffer();
                        ByteBuffer decodeBuffer = byteBufferPool.acquire(1, true);
                        decodeBuffer.put((byte) 0);
                        ((Buffer) decodeBuffer).clear();
                        currentFrameBuffer.setBuffer(decodeBuffer);
                        currentFrameBuffer.size = 1;
                        currentFrameBuffer.presentationTimeUs = lstUs;
                        frameBufferQueue.offer(currentFrameBuffer);
                        audioEncoder.next();
                        lstUs += disUs;
                    } while (lstUs < audioEndUs);
                }
                audioEncoder.end();
            }
        }
    }

    /**
     * Encodes frames drawn from a GPU texture for a set duration, with no source file, and writes
     * them as a muxer track.
     */
    class VideoTextureEncoder extends VideoEncoder {

        private int trackIndex;

        private final FrameMuxer frameMuxer;
        private WDPreviewSurface previewSurface;

        private int textureId;
        private long encodeDurationUs;
        private long disUs;
        private long drawUs;

        public VideoTextureEncoder(FrameMuxer frameMuxer) {
            this.frameMuxer = frameMuxer;
            // The size is read when generateVideo builds this encoder, so setWidth and setHeight
            // must be called before that.
            this.setInputFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WDMediaExporter.this.width, WDMediaExporter.this.height));
            disUs = 1000000L / 30;
        }

        @Override
        public void onFrameSetup() {
            super.onFrameSetup();
            if (duration <= 0) {
                throw new RuntimeException("Texture Encode must set duration");
            }
            encodeDurationUs = duration;

            previewSurface = new WDPreviewSurface(gpuSurface, getInputSurface(), true);
            previewSurface.setInputSize(new Size2(WDMediaExporter.this.width, WDMediaExporter.this.height));
            previewSurface.setTextureProcessListener(textureProcessListener);
            textureId = gpuSurface.newTextureId();
        }

        @Override
        public boolean onNext() {
            if (drawUs < encodeDurationUs) {
                // 用信号量等待异步绘制完成后再继续
                final Semaphore semaphore = new Semaphore(0);
                previewSurface.previewTexture(textureId, drawUs, () -> {
                    semaphore.release();
                });
                try {
                    semaphore.acquire();
                } catch (Exception exp) {
                }
                drawUs += disUs;
            } else {
                end();
            }
            return super.onNext();
        }

        @Override
        public void onMediaFormatChanged(MediaFormat mediaFormat) {
            super.onMediaFormatChanged(mediaFormat);
            trackIndex = frameMuxer.addTrack(mediaFormat);
            frameMuxer.start();
        }

        @Override
        public void onFrameBufferAvailable(FrameBuffer frameBuffer) {
            super.onFrameBufferAvailable(frameBuffer);
            frameMuxer.write(trackIndex, frameBuffer, frameBuffer.presentationTimeUs);
            float curProcess = frameBuffer.presentationTimeUs * 1.0f / encodeDurationUs;
            if (curProcess >= 1) return;
            for (OnEditProcessListener listener : editProcessListeners) {
                listener.onEditProcess(curProcess);
            }
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            frameMuxer.stop(false);
        }

        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            try {
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                    countDownLatch.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            frameMuxer.stop(true);

            for (OnEditProcessListener listener : editProcessListeners) {
                listener.onEditSuccess();
            }
            WDMediaExporter.this.stop();
        }

        @Override
        public void onFrameError(Exception e) {
            super.onFrameError(e);
            for (OnEditProcessListener listener : editProcessListeners) {
                listener.onEditError(e);
            }
        }
    }

    /**
     * Receives progress below 1 from the video track, errors from either track, and success once
     * from the video side after both tracks end.
     */
    public interface OnEditProcessListener {
        void onEditProcess(float process);

        void onEditError(Exception e);

        void onEditSuccess();
    }
}
