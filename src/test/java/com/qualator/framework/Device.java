/*
 * The start command's device: the media part that Robolectric's device lacks, played by the tests'
 * stand-ins (VideoMediaStore, ShadowMediaPlayer, ShadowMediaMetadataRetriever, the surface holders'
 * callbacks) and answered from the files that the command names. A file, or an address on this
 * machine, is read as an MP4 (Mp4Probe: the movie header's duration, the track header's picture
 * size); the media player plays it for that long and reports that size, the metadata retriever
 * gives them and plain frames of that size; a file that is no MP4 fails as a device's player and
 * retriever fail. Not a test, and no part of the plug-in.
 */
package com.qualator.framework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.fenvolin.util.VideoMediaStore;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.server.Mp4Probe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

final class Device {
    /** The media store's content addresses of the videos given, to their files. */
    private static final Map<String, String> CONTENT = new ConcurrentHashMap<>();
    /** The texture views that have their surface. */
    private static final Set<TextureView> TEXTURES = Collections.newSetFromMap(new IdentityHashMap<>());

    private Device() {
    }

    /** An empty media store; files read through a descriptor are read by their path. */
    static void install() {
        VideoMediaStore.install();
        TestMedia.filesByDescriptor();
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
