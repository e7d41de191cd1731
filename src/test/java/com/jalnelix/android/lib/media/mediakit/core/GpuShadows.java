/*
 * Robolectric shadows for the GPU and media paths that the pipeline tests need, linked through
 * three static maps. One maps encoder input surfaces to their codecs, one maps EGL window surfaces
 * to their Surfaces, and one maps EGL surfaces to the last presentation time set on them. On swap,
 * WindowEgl either queues an 8-byte sample into the encoder that owns the window's Surface, or
 * posts a canvas to the Surface. TextureSurfaces turns that posted canvas into a frame event when
 * the Surface comes from a texture. SurfaceInputCodec remembers each codec's output surface, so a
 * rendered release fires the texture's frame event and counts it. TimedExtractor maps the byte
 * positions it reads to times linearly.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.IBinder;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.EGL14;
import android.opengl.GLES30;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.List;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The GPU's part for the pipeline tests, which Robolectric leaves out: a window surface's swap
 * posts a frame to its Surface (an ImageReader then has an image), or, on an encoder's input
 * surface, queues one 8-byte sample stamped with the presentation time; fences are signalled at
 * once; an image read back has one plane of RGBA, plain grey; a decoder's frame released to its output
 * surface makes the SurfaceTexture behind it report a frame. Pixels are not drawn. The
 * extractor's samples are spread evenly over the track's duration, so sample times and seeks
 * follow the bytes read.
 */
public final class GpuShadows {
    /**
     * Filled by createInputSurface and read by eglSwapBuffers, keyed by the Surface instance.
     */
    private static final Map<Surface, MediaCodec> ENCODER_INPUTS = new ConcurrentHashMap<>();
    /**
     * Filled by eglCreateWindowSurface, and only for windows that are Surfaces.
     */
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    /**
     * Nanoseconds from eglPresentationTimeANDROID. eglSwapBuffers divides this by 1000 for the
     * sample time and uses 0 when none was set.
     */
    private static final Map<EGLSurface, Long> PRESENTATION_NS = new ConcurrentHashMap<>();
    /**
     * Decoded frames released to a SurfaceTexture.
     */
    public static final java.util.concurrent.atomic.AtomicInteger FRAMES_SHOWN = new java.util.concurrent.atomic.AtomicInteger();

    private GpuShadows() {
    }

    /** The texture reports a new frame, as the platform does when one is queued to it. */
    private static void frameAvailable(SurfaceTexture texture) {
        // Reaches SurfaceTexture's private static event entry by reflection, passing the texture
        // in a weak reference as that signature takes it.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /** The SurfaceTexture that a Surface was made from (in either graphics mode), or null. */
    private static SurfaceTexture texture(Surface surface) {
        // In legacy mode the ShadowSurface holds its texture. Otherwise the native handle is
        // looked up in TextureSurfaces' map, which gives null for a Surface that was not made from
        // a texture.
        Object shadow = Shadow.extract(surface);
        return shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture()
                : TextureSurfaces.TEXTURES.get((long) ReflectionHelpers.getField(surface, "mNativeObject"));
    }

    /**
     * For the native graphics mode (the start command's, which draws its pages to PNGs), with the
     * legacy image reader: a Surface made from a SurfaceTexture is valid, as in the legacy mode, and a
     * canvas posted on it makes the texture report a frame; the window's surfaces stay native.
     */
    @Implements(Surface.class)
    public static class TextureSurfaces extends ShadowNativeSurface {
        /**
         * Maps the handles this class hands out to the textures they were made from.
         */
        private static final Map<Long, SurfaceTexture> TEXTURES = new ConcurrentHashMap<>();
        private static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong();
        @RealObject
        private Surface surface;

        /** A stand-in's own Surface (a subclass with no native object: the legacy image reader's) is valid too. */
        @Implementation
        protected boolean isValid() {
            long object = ReflectionHelpers.getField(surface, "mNativeObject");
            // A zero handle counts as valid only for a Surface subclass; any other handle is
            // checked through nativeIsValid.
            return object == 0 ? surface.getClass() != Surface.class : nativeIsValid(object);
        }

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            // Counting down from zero makes every handle given out here negative.
            long surface = NEXT.decrementAndGet();
            TEXTURES.put(surface, texture);
            return surface;
        }

        @Implementation
        protected static boolean nativeIsValid(long surface) {
            return TEXTURES.containsKey(surface) || ShadowNativeSurface.nativeIsValid(surface);
        }

        @Implementation
        protected static long nativeLockCanvas(long surface, Canvas canvas, android.graphics.Rect dirty) {
            // For a texture surface, the handle itself is returned as the locked canvas's native
            // value, and nothing is drawn.
            return TEXTURES.containsKey(surface) ? surface : ShadowNativeSurface.nativeLockCanvas(surface, canvas, dirty);
        }

        @Implementation
        protected static void nativeUnlockCanvasAndPost(long surface, Canvas canvas) {
            SurfaceTexture texture = TEXTURES.get(surface);
            if (texture == null) {
                ShadowNativeSurface.nativeUnlockCanvasAndPost(surface, canvas);
            } else {
                // Posting to a texture-backed surface makes its texture report a frame.
                frameAvailable(texture);
            }
        }

        @Implementation
        protected static void nativeRelease(long surface) {
            // remove gives null for a handle that isn't a texture surface, and only that case goes
            // to the native release.
            if (TEXTURES.remove(surface) == null) {
                ShadowNativeSurface.nativeRelease(surface);
            }
        }
    }

    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        /**
         * The Surface passed at configure, or null when the codec was configured without one;
         * releaseOutputBuffer reads it.
         */
        private Surface output;

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                int flags) {
            // Each of the three configure overloads records the surface before delegating, so
            // whichever signature the platform calls is covered.
            output = surface;
            super.native_configure(keys, values, surface, crypto, flags);
        }

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                IBinder descrambler, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                Object descrambler, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // The buffer is released first, and only then is the frame reported.
            super.releaseOutputBuffer(index, render);
            SurfaceTexture texture = output == null ? null : texture(output);
            if (render && texture != null) {
                FRAMES_SHOWN.incrementAndGet();
                frameAvailable(texture);
            }
        }

        /**
         * The codec's info is the listed codec of its name (Robolectric's lookup answers the first).
         */
        @Implementation
        protected android.media.MediaCodecInfo getOwnCodecInfo() {
            // Scans all codecs and returns the entry whose name equals this codec's, or null if
            // there is none.
            for (android.media.MediaCodecInfo info : new android.media.MediaCodecList(
                    android.media.MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.getName().equals(codec.getName())) {
                    return info;
                }
            }
            return null;
        }

        @Implementation
        protected Surface createInputSurface() {
            // Backed by a fresh SurfaceTexture and registered, so that a swap on an EGL surface
            // made from it feeds this encoder.
            Surface surface = new Surface(new SurfaceTexture(false));
            ENCODER_INPUTS.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Blocks for a free input buffer, then queues it empty with the end-of-stream flag.
            int index = codec.dequeueInputBuffer(-1);
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Robolectric's private per-track read positions, counted in bytes of each track's sample
         * data.
         */
        private int[] positions() {
            return ReflectionHelpers.getField(this, "trackSampleReadPositions");
        }

        private int selected() {
            return ReflectionHelpers.getField(this, "selectedTrackIndex");
        }

        /**
         * Returns {duration in µs, sample data length in bytes} for the selected track.
         */
        private long[] track() {
            List<?> tracks = ReflectionHelpers.getField(this, "tracks");
            Object info = tracks.get(selected());
            MediaFormat format = ReflectionHelpers.getField(info, "format");
            byte[] data = ReflectionHelpers.getField(info, "sampleData");
            return new long[]{format.getLong(MediaFormat.KEY_DURATION), data.length};
        }

        @Implementation
        protected long getSampleTime() {
            long[] track = track();
            int position = positions()[selected()];
            // Time scales linearly with position. With 300,000 µs over 3000 bytes, position 1500
            // gives 150,000 µs. At or past the end it gives -1.
            return position >= track[1] ? -1 : position * track[0] / track[1];
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            long[] track = track();
            // The size of the last sample read on the selected track, which is 0 before any read.
            int sample = ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[selected()];
            // The inverse of getSampleTime: turns microseconds into a byte position.
            long position = timeUs * track[1] / track[0];
            // Rounds down to a whole number of samples, so 1234 with 100-byte samples becomes
            // 1200. With no read yet (size 0), the exact position is kept.
            positions()[selected()] = (int) (sample > 0 ? position / sample * sample : position);
        }
    }

    @Implements(EGL14.class)
    public static class WindowEgl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, android.opengl.EGLConfig config,
                Object window, int[] attribs, int offset) {
            // A pbuffer takes the window surface's place; the passed attributes are not used.
            EGLSurface surface = ShadowEGL14.eglCreatePbufferSurface(display, config, new int[]{EGL14.EGL_NONE}, 0);
            if (window instanceof Surface) {
                WINDOWS.put(surface, (Surface) window);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface eglSurface) {
            Surface window = WINDOWS.get(eglSurface);
            MediaCodec encoder = window == null ? null : ENCODER_INPUTS.get(window);
            if (encoder != null) {
                // Blocks until the encoder has an input buffer free.
                int index = encoder.dequeueInputBuffer(-1);
                ByteBuffer input = encoder.getInputBuffer(index);
                // The bytes "video" padded to 8 with three zero bytes; the exporter test counts
                // these in the output file.
                input.put(new byte[]{'v', 'i', 'd', 'e', 'o', 0, 0, 0});
                // Converts the stored nanoseconds to the microseconds that queueInputBuffer takes.
                long timeUs = PRESENTATION_NS.getOrDefault(eglSurface, 0L) / 1000;
                encoder.queueInputBuffer(index, 0, 8, timeUs, 0);
            } else if (window != null && window.isValid()) {
                // A valid window that is not an encoder input gets an empty canvas posted, so its
                // consumer sees a frame.
                Canvas canvas = window.lockCanvas(null);
                window.unlockCanvasAndPost(canvas);
            }
            // Every swap reports success.
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class PresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long ns) {
            PRESENTATION_NS.put(surface, ns);
            return true;
        }
    }

    @Implements(GLES30.class)
    public static class Fences {
        @Implementation
        protected static long glFenceSync(int condition, int flags) {
            // A nonzero fence handle, so callers that check it get a usable one.
            return 1;
        }

        @Implementation
        protected static int glClientWaitSync(long sync, int flags, long timeout) {
            // Every wait returns at once, as if the fence had already fired.
            return GLES30.GL_ALREADY_SIGNALED;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        private android.media.ImageReader reader() {
            // The enclosing ImageReader, read through the inner class's outer-instance field.
            return ReflectionHelpers.getField(image, "this$0");
        }

        @Override
        @Implementation
        protected int getWidth() {
            return reader().getWidth();
        }

        @Override
        @Implementation
        protected int getHeight() {
            return reader().getHeight();
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
            Class<?> imageClass = Class.forName("android.media.ImageReader$SurfaceImage");
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            // Four bytes per pixel for the single RGBA plane.
            ByteBuffer pixels = ByteBuffer.allocateDirect(getWidth() * getHeight() * 4);
            while (pixels.hasRemaining()) {
                pixels.putInt(0x808080ff); // opaque grey
            }
            // Position goes back to 0 with the limit at capacity, so readers see the whole buffer.
            pixels.clear();
            // Always builds one plane, with row stride width × 4 and pixel stride 4, whatever the
            // requested plane count or format.
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(imageClass, image),
                    ClassParameter.from(int.class, getWidth() * 4),
                    ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels)));
            return planes;
        }
    }
}
