/*
 * Records one-second segments with CameraRecorder at five speeds against Robolectric's codec,
 * audio and muxer shadows, and checks what reaches the muxer. Camera frames enter through onFrame.
 * The EGL presentation-time shadow turns each presented frame into one input buffer of the surface
 * encoder that createInputSurface captured. The microphone shadow supplies a fixed count of tone
 * buffers, and the muxer shadow logs each track's mime and each sample's track and time into
 * static lists. prepareDevice sets up the codecs and the microphone and is shared with
 * CameraControllerTest. The test clears the lists before each speed, then compares sample counts,
 * last sample times and reported duration against that speed.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Surface;

import com.jalnelix.android.lib.media.mediakit.MediaKit;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;

/**
 * Robolectric's MediaCodec, AudioRecord and MediaMuxer shadows stand in for the device; the surface
 * encoder's input surface is the device's part too: each frame the encoder presents on it (its
 * presentation time) enters the codec as one input buffer. Recorder, encoders, tempo and muxer are the project's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SegmentRecordTest.SurfaceInputCodec.class, SegmentRecordTest.PresentedFrames.class,
        SegmentRecordTest.CountingMuxer.class, SegmentRecordTest.Microphone.class})
public class SegmentRecordTest {
    // Both lists are static so the static muxer shadow can fill them, and synchronized because
    // samples may be written from the recorder's threads while the test later reads them.
    static final List<String> trackMimes = Collections.synchronizedList(new ArrayList<>());
    static final List<long[]> samples = Collections.synchronizedList(new ArrayList<>());

    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        /**
         * Holds only the codec that last created an input surface; the presentation-time shadow
         * queues every frame into it.
         */
        static volatile MediaCodec surfaceCodec;
        @RealObject
        MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            surfaceCodec = codec;
            // The encoder renders into a Surface on a fresh SurfaceTexture. Its frames reach the
            // codec only through PresentedFrames.
            return new Surface(new SurfaceTexture(0));
        }

        /** The device knows each codec's own entry. */
        @Implementation
        protected MediaCodecInfo getOwnCodecInfo() {
            // Looks the codec up by name in the full codec list and returns null when the name is
            // absent.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.getName().equals(codec.getName())) {
                    return info;
                }
            }
            return null;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // End of input becomes one empty buffer, flagged end-of-stream, at time 0.
            queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        static void queue(MediaCodec codec, long timeUs, int flags) {
            // Waits with no time-out for a free input buffer. It then queues 16 zero bytes for a
            // plain frame, or 0 bytes when any flag is set, at the given time.
            int index = codec.dequeueInputBuffer(-1);
            int size = flags == 0 ? 16 : 0;
            codec.getInputBuffer(index).put(new byte[size]);
            codec.queueInputBuffer(index, 0, size, timeUs, flags);
        }
    }

    /** The microphone: frame-aligned buffers of a 440 Hz tone, `reads` of them, then read errors. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * readCount counts successful reads and is reset for each segment. reads is the limit set
         * by prepareDevice.
         */
        public static final AtomicInteger readCount = new AtomicInteger();
        public static volatile int reads;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            // Returns 4096 bytes per channel, so 8192 for stereo, which is the size every read
            // below is asked for.
            return 4096 * channelCount;
        }

        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
            // Once the limit is reached, every further read returns -1.
            if (readCount.get() >= reads) {
                return -1;
            }
            // Each stereo 16-bit frame takes 4 bytes, and only whole frames are filled. (readCount
            // × size + i) / 4 is the running frame index, so the tone carries on across buffers,
            // with the same sample written to both channels.
            for (int i = 0; i + 4 <= size; i += 4) {
                short value = (short) (8000 * Math.sin((readCount.get() * size + i) / 4 * 2 * Math.PI * 440 / 44100));
                ((ByteBuffer) buffer).putShort(i, value).putShort(i + 2, value);
            }
            readCount.incrementAndGet();
            return size;
        }
    }

    @Implements(EGLExt.class)
    public static class PresentedFrames {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            // The presentation time arrives in nanoseconds; dividing by 1000 gives the input
            // buffer's time in microseconds.
            SurfaceInputCodec.queue(SurfaceInputCodec.surfaceCodec, nsecs / 1000, 0);
            return true;
        }
    }

    @Implements(MediaMuxer.class)
    public static class CountingMuxer extends ShadowMediaMuxer {
        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // The mime is found at its key's position in the parallel keys and values arrays.
            // Mimes are appended in the order tracks are added, and the test uses that list
            // position as the track index.
            trackMimes.add((String) values[java.util.Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]);
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            // Each sample is logged as its track and time before the muxer shadow writes it.
            samples.add(new long[]{track, timeUs});
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    private static void addCodec(String name, boolean encoder, boolean hardware, MediaFormat format, int[] colorFormats) {
        // The capabilities cover the one given format and its color formats: COLOR_FormatSurface
        // for the video codecs and none for audio.
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(capabilities.build()).build());
        // The shadow codec copies each input buffer to the output unchanged, with 8192-byte
        // buffers both ways.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * The device: its codecs (an AVC and an AAC encoder among them) and a microphone giving one
     * second of sound a segment; returns how many reads that second takes.
     */
    public static int prepareDevice() {
        // MediaKit and the v2 codec selector list the device's codecs once per run: MediaKit before
        // they are added; the selector sees CodecChoiceTest's device, with an AAC encoder
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        // The list is reset so that only the five codecs added below are present.
        ShadowMediaCodecList.reset();
        int[] surface = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};
        addCodec("c2.android.avc.encoder", true, false, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), surface);
        addCodec("c2.android.vp8.encoder", true, false, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 1920, 1080), surface);
        addCodec("c2.android.avc.decoder", false, false, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), surface);
        addCodec("c2.vendor.avc.encoder", true, true, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), surface);
        addCodec("c2.android.aac.encoder", true, false, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null);
        List<MediaCodecInfo> selected = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.jalnelix.android.lib.media.mediakit.v2.codec.CodecSelector.class, "encoderInfos");
        // Index 4 is the AAC encoder, the fifth codec added above. It goes into the selector's
        // static list only if no entry with that name is there already.
        MediaCodecInfo aac = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()[4];
        if (selected.stream().noneMatch(info -> info.getName().equals(aac.getName()))) {
            selected.add(aac);
        }
        int readSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // one second of stereo 16-bit sound at 44.1 kHz
        int reads = 176400 / readSize;
        Microphone.reads = reads;
        Microphone.readCount.set(0);
        return reads;
    }

    @Test
    public void segmentAtEachSpeedReachesTheMuxerWithTempoAndProgress() throws Exception {
        int reads = prepareDevice();
        int readSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // 21 reads of 8192 bytes make 172032 / 176400 ≈ 0.975 s of sound, the baseline for the
        // audio checks below.
        double audioSeconds = (double) reads * readSize / 176400;
        CameraRecorder recorder = new CameraRecorder();
        recorder.setSize(720, 1280);
        List<String> events = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        recorder.setListener(new VideoRecorder.VideoRecorderListener() {
            public void onStart(VideoRecorder r) { events.add("start"); }
            public void onProgress(VideoRecorder r, long duration) { events.add("progress"); }
            public void onSuccess(VideoRecorder r, long duration, String path) { durations.add(duration); paths.add(path); }
            // Any recorder error fails the test at once.
            public void onError(VideoRecorder r, Exception e) { throw new AssertionError(e); }
            public void onStop(VideoRecorder r) { events.add("stop"); }
        });
        // One recorder runs every speed; each start and pause produces one segment and one
        // onSuccess path.
        for (float speed : new float[]{1f / 3, 0.5f, 1f, 1.25f, 2f}) {
            samples.clear();
            trackMimes.clear();
            events.clear();
            Microphone.readCount.set(0);
            recorder.setSpeed(speed);
            recorder.start();
            // 31 frames a thirtieth of a second apart: one second of camera time
            for (int frame = 0; frame <= 30; frame++) {
                recorder.onFrame(5, 1_000_000_000L + frame * 33_333_334L);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Waits up to about 40 s for all microphone reads and a progress event before pausing.
            for (int i = 0; i < 4000 && (Microphone.readCount.get() < reads || !events.contains("progress")); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            recorder.pause();

            assertTrue(events.toString(), events.contains("start") && events.contains("progress"));
            // This is the AVC track's index; samples on any other track are counted as audio.
            int videoTrack = trackMimes.indexOf(MediaFormat.MIMETYPE_VIDEO_AVC);
            long videoSamples = 0, lastVideoUs = 0, lastAudioUs = 0;
            for (long[] sample : samples) {
                if (sample[0] == videoTrack) {
                    videoSamples++;
                    lastVideoUs = Math.max(lastVideoUs, sample[1]);
                } else {
                    lastAudioUs = Math.max(lastAudioUs, sample[1]);
                }
            }
            // faster than 1x drops every other frame; slower keeps them all, spread out
            assertEquals("speed " + speed, speed > 1 ? 16 : 31, videoSamples);
            // At speeds 1.25 and 2 the 16 samples are frames 0, 2, … 30 of the 31. The last video
            // time is one second over the speed, within 40 ms: 3 s at 1/3, 2 s at 0.5, 1 s at 1,
            // 0.8 s at 1.25 and 0.5 s at 2.
            assertEquals("speed " + speed, 1_000_000 / speed, lastVideoUs, 40_000);
            // the stretched sound lasts its recorded time over the speed
            assertEquals("speed " + speed, audioSeconds * 1_000_000 / speed, lastAudioUs, 0.15 * 1_000_000 / speed);
            // The duration from onSuccess is the later of the two tracks' last sample times,
            // within 100 ms.
            assertEquals(Math.max(lastVideoUs, lastAudioUs), (long) durations.get(durations.size() - 1), 100_000);
            assertTrue(new File(paths.get(paths.size() - 1)).length() > 0);
        }
        // One output file per speed, so five in all.
        assertEquals(5, paths.size());
    }
}
