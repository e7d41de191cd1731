package com.jalnelix.android.lib.media.mediakit.core;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * A short video file for the timeline tests: a file on disk whose tracks Robolectric's
 * MediaExtractor shadow serves (H.264 64x48 at 30 fps, AAC 44.1 kHz stereo, both durationMs long).
 */
public final class TestMedia {
    private TestMedia() {
    }

    public static String video(File dir, String name, int durationMs) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, durationMs * 1000L);
        byte[] pcm = new byte[44100 * 4 * durationMs / 1000];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = 0x10;
        }
        ShadowMediaExtractor.addTrack(source, audio, pcm);
        return file.getPath();
    }
}
