/*
 * Produces thumbnail bitmaps by driving a video player that renders into an offscreen ImageReader
 * and seeks from one target time to the next. The public class only forwards calls to an inner
 * VideoThumbnailPlayer, turning each path into a file-backed track. The inner player keeps a
 * sorted queue of target times, either given explicitly or spread evenly over the track duration
 * when preparing. Start seeks to the head, each processed frame is read back into a Bitmap for the
 * listeners, and the next-time hook pops the head and returns the following target until none is
 * left.
 */
package com.jalnelix.android.lib.media.mediakit.v2.thumbnail;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.VideoFrame;
import com.jalnelix.android.lib.media.mediakit.v2.player.VideoSurface;
import com.jalnelix.android.lib.media.mediakit.v2.player.WDVideoPlayer;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;
import com.jalnelix.android.lib.media.mediakit.v2.track.TrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.VideoTrackRender;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrack;
import com.jalnelix.android.lib.media.mediakit.v2.track.WDVideoTrackRender;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WDVideoThumbnail implements VideoThumbnail {
    private static final String TAG = "WDVideoThumbnail";
    private VideoThumbnailPlayer videoThumbnailPlayer = new VideoThumbnailPlayer();

    @Override
    public void setThumbnailCount(int count) {
        videoThumbnailPlayer.setThumbnailCount(count);
    }

    @Override
    public void setThumbnailHeight(int thumbnailHeight) {
        videoThumbnailPlayer.setThumbnailHeight(thumbnailHeight);
    }

    @Override
    public void setThumbnailWidth(int thumbnailWidth) {
        videoThumbnailPlayer.setThumbnailWidth(thumbnailWidth);
    }

    @Override
    public void addThumbnailListener(OnThumbnailListener thumbnailListener) {
        videoThumbnailPlayer.addThumbnailListener(thumbnailListener);
    }

    @Override
    public void removeThumbnailListener(OnThumbnailListener thumbnailListener) {
        videoThumbnailPlayer.removeThumbnailListener(thumbnailListener);
    }

    @Override
    public void setThumbnailTime(List<Long> thumbnailTime) {
        videoThumbnailPlayer.setThumbnailTime(thumbnailTime);
    }

    @Override
    public void setThumbnailTime(long time) {
        videoThumbnailPlayer.setThumbnailTime(time);
    }

    @Override
    public void setPath(String path) {
        // Each call builds a new track and hands it to the render, so calling setPath twice
        // supplies two sources.
        WDVideoTrack videoTrack = new WDVideoTrack();
        videoTrack.setDataSource(new FileSource(path));
        videoThumbnailPlayer.addVideoTrack(videoTrack);
    }

    @Override
    public void setPaths(List<String> paths) {
        for (String path : paths) {
            WDVideoTrack videoTrack = new WDVideoTrack();
            videoTrack.setDataSource(new FileSource(path));
            videoThumbnailPlayer.addVideoTrack(videoTrack);
        }
    }

    @Override
    public void removeVideoTrack(VideoTrack videoTrack) {
        videoThumbnailPlayer.removeVideoTrack(videoTrack);
    }

    @Override
    public void start() {
        // Size and count are read in onPlayPrepare, so changing them after preparation does not
        // affect the running pass.
        videoThumbnailPlayer.prepare();
        videoThumbnailPlayer.start();
    }

    @Override
    public void stop() {
        // The inner player also calls its own stop from onPlayEnd once the last target has passed.
        videoThumbnailPlayer.stop();
        videoThumbnailPlayer.release();
    }

    class VideoThumbnailPlayer extends WDVideoPlayer {
        private ImageReader imageReader;
        private List<OnThumbnailListener> thumbnailListeners = new CopyOnWriteArrayList<>();
        /**
         * The default mode spreads 5 evenly spaced frames over the track; a value of 0 means the
         * explicit times in thumbnailList are used instead.
         */
        private int thumbnailCount = 5;
        private int thumbnailWidth = 100;
        private int thumbnailHeight = 100;

        /**
         * Target times in ascending order; the head is the frame currently awaited and is removed
         * once it has been drawn.
         */
        private LinkedList<Long> thumbnailList = new LinkedList<>();
        /**
         * Index passed to listeners: 0 for the first frame, raised each time the next target is
         * chosen.
         */
        private int thumbnailIndex = 0;
        private List<Long> sampleTimeList = new ArrayList<>();

        private VideoTrackRender videoTrackRender = new WDVideoTrackRender();

        private volatile boolean end = false;

        public VideoThumbnailPlayer() {
            super();
            setTrackRender(videoTrackRender);
        }

        public void setThumbnailCount(int count) {
            if (count <= 0) {
                return;
            }

            this.thumbnailCount = count;
            // Clearing drops any explicit times, so prepare rebuilds evenly spaced ones.
            this.thumbnailList.clear();
        }

        public void setThumbnailTime(List<Long> list) {
            if (list == null || list.size() <= 0) {
                return;
            }

            // A count of 0 stops onPlayPrepare from overwriting these times with evenly spaced
            // ones.
            thumbnailCount = 0;
            thumbnailList.clear();

            for (Long time : list) {
                // skip invalid or duplicate times
                if (time == null || time < 0 || thumbnailList.contains(time)) {
                    continue;
                }

                thumbnailList.add(time);
            }

            // Sorting makes the first seek go to the earliest time and each pollFirst move
            // forward; for example, 3000, 1000, 1000 becomes 1000, 3000.
            Collections.sort(thumbnailList);
        }

        public void setThumbnailTime(long time) {
            if (time < 0) {
                return;
            }

            thumbnailCount = 0;
            thumbnailList.clear();
            thumbnailList.add(time);
        }

        public void setThumbnailHeight(int thumbnailHeight) {
            if (thumbnailHeight <= 0) {
                return;
            }

            this.thumbnailHeight = thumbnailHeight;
        }

        public void setThumbnailWidth(int thumbnailWidth) {
            if (thumbnailWidth <= 0) {
                return;
            }

            this.thumbnailWidth = thumbnailWidth;
        }

        public void addThumbnailListener(OnThumbnailListener thumbnailListener) {
            ListUtils.add(this.thumbnailListeners, thumbnailListener);
        }

        public void removeThumbnailListener(OnThumbnailListener thumbnailListener) {
            ListUtils.remove(this.thumbnailListeners, thumbnailListener);
        }

        public void addVideoTrack(VideoTrack videoTrack) {
            videoTrackRender.addTrack(videoTrack);
        }

        public void removeVideoTrack(VideoTrack videoTrack) {
            videoTrackRender.removeTrack(videoTrack);
        }

        @Override
        protected void onPlayPrepare() {
            super.onPlayPrepare();

            videoTrackRender.setWidth(thumbnailWidth);
            videoTrackRender.setHeight(thumbnailHeight);

            thumbnailIndex = 0;
            VideoTrackRender trackRender = getTrackRender();
            long trackDuration = trackRender.getDuration();

            // Even spacing uses integer division from 0: duration 10000 with count 3 gives a step
            // of 3333 and times 0, 3333, 6666, never the end of the track.
            if (thumbnailCount > 0 && trackDuration > 0) {
                thumbnailList.clear();

                for (int index = 0; index < thumbnailCount; ++index) {
                    thumbnailList.add((trackDuration / thumbnailCount) * index);
                }
            }

            // Only one image is buffered, so each acquired image has to be closed before the next
            // frame can land in the reader.
            imageReader = ImageReader.newInstance(thumbnailWidth, thumbnailHeight, PixelFormat.RGBA_8888, 1);
            Surface surface = imageReader.getSurface();
            VideoSurface videoSurface = addPreview(surface);
            videoSurface.setPreviewSize(thumbnailWidth, thumbnailHeight);
        }

        @Override
        protected void onFrameProcess(long presentationTimeUs, VideoFrame videoFrame) {
            // Once every target has been served, the superclass processing is skipped entirely.
            if (thumbnailList.isEmpty()) {
                return;
            }

            super.onFrameProcess(presentationTimeUs, videoFrame);

            if (thumbnailList.size() > 0) {
                Image image = imageReader.acquireNextImage();
                int width = image.getWidth();
                int height = image.getHeight();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer byteBuffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows may be padded: with width 100, pixelStride 4 and rowStride 448, the bitmap
                // is made 112 pixels wide so the buffer copies row for row, then it is cropped
                // back to 100.
                int bitmapWidth = rowStride / pixelStride;

                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                // The pixels are copied out of the image, so the bitmap stays valid after the
                // image is closed below.
                bitmap.copyPixelsFromBuffer(byteBuffer);

                // crop the row padding away
                if (bitmapWidth > width) {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                }

                // Every listener gets the same Bitmap instance, and the copy-on-write list lets
                // listeners be added or removed during the callback.
                for (OnThumbnailListener thumbnailListener : thumbnailListeners) {
                    thumbnailListener.onThumbnail(thumbnailIndex, presentationTimeUs, bitmap);
                }

                // Closing frees the reader's single slot for the next frame.
                image.close();
            }

            Log.i(TAG, " next pts seek: create bitmap consume: " + (videoFrame.getPresentationTime() / 1000) + " listTime: " + Arrays.toString(thumbnailList.toArray()));
        }

        @Override
        protected void onPlayStart() {
            super.onPlayStart();
            // the first frame drawn is the first asked time's
            if (!thumbnailList.isEmpty()) {
                seekTo(thumbnailList.getFirst());
            }
        }

        @Override
        protected void onPlayStop() {
            super.onPlayStop();

            // Detaches the reader surface from the player before closing it, and resets the index
            // for a later run.
            Surface surface = imageReader.getSurface();
            removePreview(surface);
            imageReader.close();
            imageReader = null;
            thumbnailIndex = 0;
        }

        @Override
        protected void onPlayEnd() {
            super.onPlayEnd();

            // Ending playback goes through the same teardown as an explicit stop.
            stop();
        }

        @Override
        protected long onNextPresentationTime(long presentationTimeUs) {
            return intervalPresentationTime();
        }

        /**
         * With targets 0, 3333, 6666, the first call drops 0 and returns 3333, and the third call
         * empties the list and returns -1.
         */
        private long intervalPresentationTime() {
            thumbnailIndex++;

            // the head is the time just drawn; the next target is the one after it
            thumbnailList.pollFirst();
            if (thumbnailList.isEmpty()) {
                return -1;
            }

            long seekTo = thumbnailList.getFirst();

            VideoTrackRender videoTrackRender = getTrackRender();
            long trackDuration = videoTrackRender.getDuration();

            // A target below 0 or past the track duration also yields -1; explicit times are
            // filtered only for negatives, so ones beyond the duration end the run here.
            return seekTo >= 0 && seekTo <= trackDuration ? seekTo : -1;
        }
    }
}
