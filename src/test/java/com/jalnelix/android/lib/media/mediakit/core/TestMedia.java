package com.jalnelix.android.lib.media.mediakit.core;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * A short video file for the timeline tests: a file on disk whose tracks Robolectric's
 * MediaExtractor shadow serves (H.264 64x48 at 30 fps, AAC 44.1 kHz stereo, both durationMs long;
 * the "AAC" is PCM, which the codec shadows pass through). The device has H.264 and AAC encoders
 * and decoders (the toolkit reads the codec list once, so every test lists them).
 */
public final class TestMedia {
    private static final int SAMPLE = 128;

    private TestMedia() {
    }

    public static void codecs() {
        ShadowMediaCodecList.addCodec(codec("c2.test.avc.encoder", true,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088)));
        ShadowMediaCodecList.addCodec(codec("c2.test.avc.decoder", false,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088)));
        ShadowMediaCodecList.addCodec(codec("c2.test.aac.encoder", true,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));
        ShadowMediaCodecList.addCodec(codec("c2.test.aac.decoder", false,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));
        // one video sample (SAMPLE bytes) per frame
        ShadowMediaCodec.addDecoder("c2.test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE, (in, out) -> out.put(in)));
        // an AAC encoder takes a whole PCM frame per input buffer
        ShadowMediaCodec.addEncoder("c2.test.aac.encoder",
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    private static MediaCodecInfo codec(String name, boolean encoder, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsSoftwareOnly(true)
                .setCapabilities(capabilities.build()).build();
    }

    /**
     * Runs the main looper until the condition holds; fails after forty seconds (media runs slowly on a busy machine).
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Like until, with the device clock moving on as it waits: the v2 sandbox's players pace their
     * frames by System.nanoTime, which there is the device clock and stands still unless moved.
     */
    public static void untilPlayed(BooleanSupplier condition) throws InterruptedException {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            return condition.getAsBoolean();
        });
    }

    /**
     * The device reads the file a descriptor points at (the v2 extractors open the clip's descriptor).
     */
    public static void filesByDescriptor() {
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
    }

    /** The path of the file that a descriptor is open on. */
    public static String path(java.io.FileDescriptor fd) {
        try {
            int number = org.robolectric.util.ReflectionHelpers.getField(fd, "fd");
            return java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String video(File dir, String name, int durationMs) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        tracks(DataSource.toDataSource(file.getPath()), 64, 48, durationMs);
        return file.getPath();
    }

    /** The source's H.264 and AAC tracks, durationMs long (the start command's device serves MP4 files so). */
    public static void tracks(DataSource source, int width, int height, long durationMs) {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(source, video, new byte[(int) (SAMPLE * (durationMs * 30 / 1000))]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        byte[] pcm = new byte[(int) (44100L * durationMs / 1000) * 4]; // whole stereo 16-bit frames
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = 0x10;
        }
        ShadowMediaExtractor.addTrack(source, audio, pcm);
    }
}
