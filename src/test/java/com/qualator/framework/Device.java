/*
 * The start command's device: the media part that Robolectric's device lacks, played by the tests'
 * stand-ins (VideoMediaStore, ShadowMediaPlayer, ShadowMediaMetadataRetriever, the surface holders'
 * callbacks; for the editor and the recorder TestMedia's codecs and tracks, GpuShadows, the recorder
 * test's microphone) and answered from the files that the command names. A file, or an address on
 * this machine, is read as an MP4 (Mp4Probe: the movie header's duration, the track header's picture
 * size): the media player plays it for that long and reports that size, the metadata retriever
 * gives them and plain frames of that size, the extractor has H.264 and AAC tracks of that length
 * and size; a file that is no MP4 fails as a device's player and retriever fail and has no tracks.
 * The muxer writes an MP4 header around its samples, the microphone gives its tone as time passes,
 * and the open camera's frames reach the recorder as its render thread hands them on. Not a test,
 * and no part of the plug-in.
 */
package com.qualator.framework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fenvolin.util.VideoMediaStore;
import com.jalnelix.android.lib.media.mediakit.camera.CameraController;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.SegmentRecordTest;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.server.Mp4Probe;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

final class Device {
    /** The texture that the render thread hands on with a camera frame. */
    private static final int CAMERA_TEXTURE = 5;
    private static long lastFrameNs;
    /** The media store's content addresses of the videos given, to their files. */
    private static final Map<String, String> CONTENT = new ConcurrentHashMap<>();
    /** The texture views that have their surface. */
    private static final Set<TextureView> TEXTURES = Collections.newSetFromMap(new IdentityHashMap<>());

    private Device() {
    }

    /** An empty media store, the codecs, the microphone; files read through a descriptor are read by their path. */
    static void install() {
        VideoMediaStore.install();
        TestMedia.filesByDescriptor();
        TestMedia.codecs();
        SegmentRecordTest.Microphone.reads = Integer.MAX_VALUE;
        // the native graphics runtime looks up its buffer classes on the first use of a buffer, which is
        // not safe from two threads at once (a gallery's image threads aborted, "JniConstants: Class not
        // found: java/nio/FloatBuffer"): the first use is here, on this thread
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** The file in the media store, in its folder, with its duration. */
    static void addVideo(File file) throws IOException {
        long[] media = media(file.getPath());
        int id = CONTENT.size() + 1;
        VideoMediaStore.add(id, file, media == null ? 0 : media[0], file.getAbsoluteFile().getParentFile().getName());
        CONTENT.put(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)).toString(),
                file.getPath());
    }

    /** The duration (ms), width and height of the MP4 that the source names, or null when it is none. */
    static long[] media(DataSource source) {
        return media(ReflectionHelpers.<String>getField(source, "dataSource"));
    }

    private static long[] media(String source) {
        try {
            Uri uri = Uri.parse(source);
            byte[] bytes;
            if (CONTENT.containsKey(source)) {
                bytes = Files.readAllBytes(new File(CONTENT.get(source)).toPath());
            } else if ("http".equals(uri.getScheme()) && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))) {
                try (InputStream in = new URL(source).openStream()) {
                    bytes = in.readAllBytes();
                }
            } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
            } else {
                return null;
            }
            return Mp4Probe.durationMsAndSize(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the surfaces of the views below root that have none yet, as a window does: a surface
     * view's callbacks are told it was created and its size, a texture view's listener that its
     * texture is available.
     */
    static void surfaces(View root) {
        if (root instanceof SurfaceView) {
            ((Surface) Shadow.extract(root)).holder.create(root);
        } else if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (view.getSurfaceTextureListener() != null && TEXTURES.add(view)) {
                SurfaceTexture texture = new SurfaceTexture(false);
                view.setSurfaceTexture(texture);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                surfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** The device's surface views: their surface, once made, takes the size fixed for it, as a window's does. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Set<SurfaceHolder.Callback> told = Collections.newSetFromMap(new IdentityHashMap<>());
        private int width;
        private int height;

        /** Tells the callbacks not told yet that the surface was made, and its size (the view's unless one was fixed). */
        void create(View view) {
            for (SurfaceHolder.Callback callback : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                if (told.add(callback)) {
                    callback.surfaceCreated(this);
                    callback.surfaceChanged(this, PixelFormat.RGBA_8888, width > 0 ? width : view.getWidth(),
                            height > 0 ? height : view.getHeight());
                }
            }
        }

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
            for (SurfaceHolder.Callback callback : told.toArray(new SurfaceHolder.Callback[0])) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }
    }

    /**
     * The open camera's preview frames, as its render thread hands them on, one every 33 ms (of real
     * time, as the microphone's sound): the recorder gets them while the camera's capture session runs.
     */
    static void cameraFrames() {
        CameraController camera = ReflectionHelpers.getStaticField(CameraController.class, "INSTANCE");
        Object device = camera == null ? null : ReflectionHelpers.getField(camera, "cameraDevice");
        long now = System.nanoTime();
        if (device != null && ReflectionHelpers.getField(device, "captureSession") != null
                && now - lastFrameNs >= 33_333_333L) {
            lastFrameNs = now;
            camera.onFrameRendered(CAMERA_TEXTURE, now);
        }
    }

    /** The microphone: the recorder test's tone, as fast as time passes from the first read (as a device's, in real time). */
    @Implements(AudioRecord.class)
    public static class Microphone extends SegmentRecordTest.Microphone {
        @RealObject
        private AudioRecord record;
        private long firstReadMs = -1;
        private long bytesRead;

        @Override
        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
            firstReadMs = firstReadMs < 0 ? System.currentTimeMillis() : firstReadMs;
            long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
            while ((bytesRead + size) * 1000 / bytesPerSecond > System.currentTimeMillis() - firstReadMs) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
            }
            bytesRead += size;
            return super.native_read_in_direct_buffer(buffer, size, blocking);
        }
    }

    /**
     * The device's extractor: an MP4 file's H.264 and AAC tracks, as long as the file and of its
     * picture size; several tracks may be selected, their samples read in time order.
     */
    @Implements(MediaExtractor.class)
    public static class Extractor extends GpuShadows.TimedExtractor {
        private final Set<Integer> selected = new java.util.TreeSet<>();

        @Override
        @Implementation
        protected void selectTrack(int index) {
            ReflectionHelpers.setField(this, "selectedTrackIndex", -1);
            super.selectTrack(index);
            selected.add(index);
            next();
        }

        @Override
        @Implementation
        protected void unselectTrack(int index) {
            selected.remove(index);
            next();
        }

        @Override
        @Implementation
        protected boolean advance() {
            super.advance();
            next();
            return getSampleTime() >= 0;
        }

        @Override
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int track : selected) {
                ReflectionHelpers.setField(this, "selectedTrackIndex", track);
                super.seekTo(timeUs, mode);
            }
            next();
        }

        /** The selected track whose next sample comes first is the one read. */
        private void next() {
            int next = selected.isEmpty() ? -1 : selected.iterator().next();
            long first = Long.MAX_VALUE;
            for (int track : selected) {
                ReflectionHelpers.setField(this, "selectedTrackIndex", track);
                long time = getSampleTime();
                if (time >= 0 && time < first) {
                    first = time;
                    next = track;
                }
            }
            ReflectionHelpers.setField(this, "selectedTrackIndex", next);
        }

        private static void tracks(DataSource source) {
            Map<DataSource, ?> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
            tracks.remove(source);
            long[] media = media(source);
            if (media != null) {
                TestMedia.tracks(source, (int) media[1], (int) media[2], media[0]);
            }
        }

        @Override
        @Implementation
        protected void setDataSource(String path) {
            tracks(DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd) {
            tracks(DataSource.toDataSource(fd));
            super.setDataSource(fd);
        }
    }

    /**
     * The device's muxer: the samples, then the MP4 boxes that a reader of its header needs (ftyp,
     * mdat, moov with mvhd: the longest track's duration in ms, and a trak's tkhd with each track's
     * picture size).
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, String> PATHS = new ConcurrentHashMap<>();
        /** Each muxer's tracks: width, height, the last sample's time and the one before (us). */
        private static final Map<Long, List<long[]>> TRACKS = new ConcurrentHashMap<>();

        @Implementation
        protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
            long muxer = ShadowMediaMuxer.nativeSetup(fd, format);
            PATHS.put(muxer, TestMedia.path(fd));
            TRACKS.put(muxer, Collections.synchronizedList(new ArrayList<>()));
            return muxer;
        }

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            List<String> names = Arrays.asList(keys);
            int width = names.indexOf(MediaFormat.KEY_WIDTH);
            int height = names.indexOf(MediaFormat.KEY_HEIGHT);
            TRACKS.get(muxer).add(new long[]{width < 0 ? 0 : (Integer) values[width], height < 0 ? 0 : (Integer) values[height], 0, 0});
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                    long timeUs, int flags) {
            long[] times = TRACKS.get(muxer).get(track);
            if (timeUs > times[2]) {
                times[3] = times[2];
                times[2] = timeUs;
            }
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }

        @Implementation
        protected static void nativeStop(long muxer) {
            ShadowMediaMuxer.nativeStop(muxer);
            File file = new File(PATHS.remove(muxer));
            List<long[]> tracks = TRACKS.remove(muxer);
            if (!file.exists()) {
                return; // deleted while it was written (a cancelled export)
            }
            try {
                byte[] samples = Files.readAllBytes(file.toPath());
                long durationMs = 0;
                ByteBuffer traks = ByteBuffer.allocate(tracks.size() * (8 + 92));
                for (long[] track : tracks) {
                    // the last sample lasts as long as the one before it
                    durationMs = Math.max(durationMs, (2 * track[2] - track[3]) / 1000);
                    traks.putInt(8 + 92).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).put(new byte[76])
                            .putInt((int) track[0] << 16).putInt((int) track[1] << 16);
                }
                ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + samples.length + 8 + 108 + traks.capacity());
                mp4.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
                mp4.putInt(8 + samples.length).put("mdat".getBytes()).put(samples);
                mp4.putInt(8 + 108 + traks.capacity()).put("moov".getBytes());
                mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs)
                        .put(new byte[80]);
                mp4.put(traks.array());
                Files.write(file.toPath(), mp4.array());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The editor test's GPU, taking 3 ms a frame as a device's does (so that an export can be cancelled). */
    @Implements(EGL14.class)
    public static class Gpu extends GpuShadows.WindowEgl {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return GpuShadows.WindowEgl.eglSwapBuffers(display, surface);
        }
    }

    /** The device's media player: a file's own duration and picture size; one that is no MP4 fails to prepare. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private long[] media;

        @Override
        public void setDataSource(DataSource source) throws IOException {
            media = media(source);
            addMediaInfo(source, new MediaInfo(media == null ? 0 : (int) media[0], media == null ? -1 : 0));
            super.setDataSource(source);
        }

        @Implementation
        protected void prepareAsync() {
            super.prepareAsync();
            postEvent((player, shadow) -> {
                if (media == null) {
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                    return;
                }
                MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player,
                        "mOnVideoSizeChangedListener");
                if (listener != null) {
                    listener.onVideoSizeChanged(player, (int) media[1], (int) media[2]);
                }
            });
        }

        @Implementation
        protected int getVideoWidth() {
            return media == null ? 0 : (int) media[1];
        }

        @Implementation
        protected int getVideoHeight() {
            return media == null ? 0 : (int) media[2];
        }
    }

    /** The device's metadata retriever: a file's own duration and size, plain frames of that size. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private long[] media;

        @Override
        public void setDataSource(DataSource source) {
            media = media(source);
            if (media == null) {
                throw new IllegalArgumentException("setDataSource failed: not a video");
            }
            super.setDataSource(source);
        }

        @Implementation
        protected String extractMetadata(int key) {
            switch (media == null ? -1 : key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(media[0]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(media[1]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(media[2]);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return "0";
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return media[1] > 0 ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                    return "video/mp4";
                default:
                    return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return frame();
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return frame();
        }

        @Implementation
        protected Bitmap getFrameAtTime() {
            return frame();
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            return frame(width, height);
        }

        private Bitmap frame() {
            return media == null ? null : frame((int) media[1], (int) media[2]);
        }

        private Bitmap frame(int width, int height) {
            if (media == null || width <= 0 || height <= 0) {
                return null;
            }
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
            return frame;
        }
    }

    /** The platform's VideoView as a device runs it (Robolectric's fake one plays nothing): on the device's player. */
    @Implements(VideoView.class)
    public static class PlatformVideoView extends Surface {
    }
}
