/*
 * Produces scaled thumbnail bitmaps from a video file, either at evenly spaced times or at chosen
 * times. start() builds a VideoPlayer on a new handler thread. The decoder seeks to each time in
 * turn, and each decoded frame is drawn through a WDPreviewSurface into an ImageReader. Its pixels
 * are then copied into a Bitmap that goes to every listener. The decoder thread waits for each
 * read-back before moving on, so frames are reported one at a time, and settings must be made
 * before start() because the player copies them when it is built.
 */
package com.jalnelix.android.lib.media.mediakit;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.Matrix;
import android.os.HandlerThread;

import com.jalnelix.android.lib.media.mediakit.codec.decode.VideoDecoder;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameBuffer;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameExtractor;
import com.jalnelix.android.lib.media.mediakit.codec.frame.FrameSourceHandler;
import com.jalnelix.android.lib.media.mediakit.gpuimage.Size2;
import com.jalnelix.android.lib.media.mediakit.gpuimage.GpuSurface;
import com.jalnelix.android.lib.media.mediakit.core.opengl.ScaleType;
import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

public class WDMediaThumbnail {

    private GpuSurface gpuSurface;
    private FrameSourceHandler frameServiceHandler;
    private String path;

    private List<OnThumbnailListener> thumbnailListeners = new CopyOnWriteArrayList<>();
    /**
     * The setters keep count and explicit times apart: setting a count clears the times, and
     * setting times sets the count to 0.
     */
    private int thumbnailCount = 5;
    private int thumbnailWidth = 100;
    private int thumbnailHeight = 100;
    /**
     * Explicit seek times in microseconds, kept non-negative, unique and sorted by
     * setThumbnailTime(List).
     */
    private List<Long> thumbnailList = new ArrayList<>();

    public interface OnThumbnailListener {
        void onThumbnail(int index, long timeUs, Bitmap bitmap);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnailCount(int thumbnailCount) {
        // Non-positive counts are ignored, so a count of 0 can only come from setThumbnailTime.
        if (thumbnailCount <= 0) return;
        this.thumbnailCount = thumbnailCount;
        thumbnailList.clear();
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    public void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public void addThumbnailListener(OnThumbnailListener thumbnailListener) {
        ListUtils.add(thumbnailListeners, thumbnailListener);
    }

    public void removeThumbnailListener(OnThumbnailListener thumbnailListener) {
        ListUtils.remove(thumbnailListeners, thumbnailListener);
    }

    public void setThumbnailTime(List<Long> thumbnailList) {
        // A null or empty list leaves the earlier settings untouched.
        if (thumbnailList == null || thumbnailList.size() <= 0) return;
        this.thumbnailCount = 0;
        this.thumbnailList.clear();
        for (Long time : thumbnailList) {
            // Null and negative entries are dropped and duplicates skipped, so [3000, -1, 1000,
            // 3000] ends as [1000, 3000] after the sort.
            if (time == null || time < 0) continue;
            if (this.thumbnailList.contains(time)) continue;
            this.thumbnailList.add(time);
        }
        Collections.sort(this.thumbnailList);
    }

    public void setThumbnailTime(long time) {
        if (time < 0) return;
        this.thumbnailCount = 0;
        this.thumbnailList.clear();
        this.thumbnailList.add(time);
    }

    public WDMediaThumbnail(GpuSurface gpuSurface) {
        this.gpuSurface = gpuSurface;
    }

    public WDMediaThumbnail() {
        this(GpuSurface.getDefault());
    }

    /**
     * Decoder subclass that owns the texture the frames are decoded into and reads each chosen
     * frame back as a thumbnail.
     */
    class VideoPlayer extends VideoDecoder {

        final private GpuSurface.EGLSurfaceTexture surfaceTexture;
        final private int textureId;
        private WDPreviewSurface windowSurface;
        /**
         * Creation time, used only to log how long the whole run took.
         */
        private long time = System.currentTimeMillis();
        private ImageReader imageReader;
        /**
         * Position in seekList of the frame being fed to the decoder, which runs ahead of its output.
         */
        private int seekIndex = 0;
        /**
         * Index reported to listeners: the count of frames read back so far.
         */
        private int thumbnailIndex = 0;
        private List<Long> seekList = new ArrayList<>();
        // Settings are copied when the player is built, so later setter calls wait for the next start.
        final private int setupCount = thumbnailCount;
        final private List<Long> setupTimes = new ArrayList<>(thumbnailList);

        /**
         * Decoder output goes to a surface backed by a new texture from the shared GpuSurface;
         * textureId is what previewTexture later samples.
         */
        public VideoPlayer(String path) {
            super(path);
            surfaceTexture = gpuSurface.newSurfaceTexture();
            setOutputSurface(surfaceTexture.getSurface());
            textureId = surfaceTexture.getTextureId();
        }

        @Override
        public void onFrameSetup() {
            super.onFrameSetup();
            if (setupCount > 0) {
                seekList.clear();
                // Even spacing from the start: a 10,000,000 us video with count 5 gives disUs
                // 2,000,000 and seeks 0, 2s, 4s, 6s and 8s, so the last seek is not at the very
                // end; integer division drops any remainder.
                long disUs = getDurationUs() / setupCount;
                for (int i = 0; i < setupCount; i++) {
                    seekList.add(i * disUs);
                }
            }
            if (setupTimes.size() > 0) {
                for (Long time : setupTimes) {
                    // Times past the end are clamped to the duration, and a clamped time already
                    // listed is added only once; the list is not re-sorted after this, so explicit
                    // times follow the evenly spaced ones.
                    if (time > getDurationUs()) time = getDurationUs();
                    if (!seekList.contains(time)) {
                        seekList.add(time);
                    }
                }
            }
            // Only the first seek starts here, at seekIndex 0; onNextInputFrame supplies the rest,
            // and with nothing to seek the decoder is ended straight away.
            if (seekList.size() > 0) {
                seekTo(seekList.get(0));
            } else {
                end();
            }
            // A one-image RGBA reader sized to the thumbnail is the render target, and CENTER_CROP
            // fills it by cutting away what does not fit the thumbnail's aspect ratio.
            imageReader = ImageReader.newInstance(thumbnailWidth, thumbnailHeight, PixelFormat.RGBA_8888, 1);
            windowSurface = new WDPreviewSurface(gpuSurface, imageReader.getSurface(), false);
            windowSurface.setPreviewType(ScaleType.CENTER_CROP);
            Size2 gpuSize = new Size2(getVideoWidth(), getVideoHeight());
            windowSurface.setInputSize(gpuSize);
            gpuSize = new Size2(thumbnailWidth, thumbnailHeight);
            windowSurface.setOutputSize(gpuSize);
        }

        @Override
        public void onFrameBufferRelease(FrameBuffer frameBuffer) {
            super.onFrameBufferRelease(frameBuffer);
            // Waits for the decoded frame to reach the texture before drawing it.
            surfaceTexture.awaitFrame();
            // Blocks the decoder thread until the posted draw reports success or error, so the
            // next frame is not drawn while the reader still holds this one.
            final Semaphore semaphore = new Semaphore(0);
            final long thumbnailTime = frameBuffer.presentationTimeUs;

            float[] matrix = new float[16];
            surfaceTexture.setRotation(getRotation());
            surfaceTexture.getTransformMatrix(matrix);
            // flip vertically so the read-back image is upright
            Matrix.scaleM(matrix, 0, 1, -1, 1);
            // Together with the scale, this maps texture y to 1 - y, so 0.25 becomes 0.75.
            Matrix.translateM(matrix, 0, 0, -1, 0);
            windowSurface.setInputTextureMatrix(matrix);

            windowSurface.previewTexture(textureId, frameBuffer.presentationTimeUs, new WDPreviewSurface.OnPreviewCallBack() {
                @Override
                public void onPreviewSuccess() {
                    Image image = imageReader.acquireNextImage();
                    int width = image.getWidth();
                    int height = image.getHeight();
                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded: with pixelStride 4 and rowStride 448, the bitmap is
                    // built 112 pixels wide so copyPixelsFromBuffer matches the buffer, then
                    // cropped to the real width, for example 100.
                    int rowWidth = rowStride / pixelStride;
                    Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    if (rowWidth > width) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                    }
                    // Every listener gets the same Bitmap, and thumbnailIndex counts only frames
                    // read back, so a failed frame leaves no gap in the indexes.
                    for (OnThumbnailListener listener : thumbnailListeners) {
                        listener.onThumbnail(thumbnailIndex, thumbnailTime, bitmap);
                    }
                    thumbnailIndex++;
                    // Closing the image frees the reader's single slot for the next frame.
                    image.close();
                    semaphore.release();
                }

                @Override
                public void onPreviewError(Exception e) {
                    // The frame failed to render; the decoder thread goes on to the next one.
                    semaphore.release();
                }
            });
            // wait until the rendered frame has been read back
            try {
                semaphore.acquire();
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onFrameBufferEnd() {
            super.onFrameBufferEnd();
            LogUtils.verbose("thumbnail over" + (System.currentTimeMillis() - time) / 1000.0);
        }

        @Override
        protected boolean onNextInputFrame(FrameExtractor extractor) {
            // The index is advanced before use because entry 0 was seeked in onFrameSetup;
            // returning false once the list is used up tells the decoder there is no more input.
            seekIndex++;
            if (seekIndex >= seekList.size()) return false;
            extractor.seekTo(seekList.get(seekIndex));
            return true;
        }

        @Override
        public void onFrameStop() {
            super.onFrameStop();
            surfaceTexture.release();
            windowSurface.release();
            imageReader.close();
            // Releases the texture, preview surface and reader owned by this run and resets the
            // seek state.
            seekIndex = 0;
            thumbnailIndex = 0;
            seekList.clear();
        }

    }


    public void start() {
        // Any running extraction is stopped first, so only one handler is kept at a time.
        stop();

        HandlerThread videoThread = new HandlerThread("VideoThumbnailThread");
        videoThread.start();
        // The player is built here on the caller's thread, so it captures the settings as they are
        // now.
        VideoPlayer videoPlayer = new VideoPlayer(path);
        frameServiceHandler = new FrameSourceHandler<>(videoThread.getLooper(), videoPlayer);

        frameServiceHandler.start();
    }


    public void stop() {
        if (frameServiceHandler != null) {
            frameServiceHandler.stop();
            frameServiceHandler = null;
        }
    }


}
