/*
 * Feeds AnimationFrameSource a 100 ms mono AAC track at 22.05 kHz whose samples form a ramp
 * (sample i holds i). The test then checks that the frames come out at the AudioSpec's frame size,
 * with both channels of output sample n holding source sample n / 2. It also checks that a seek
 * lands on the matching source sample. The ramp makes each output value name the source sample it
 * came from.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * A clip's sound track comes out in the mix's PCM: a mono 22.05 kHz track is spread over both
 * channels at 44.1 kHz, frame after frame.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationFrameSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void monoAtHalfTheRateIsSpreadOverBothChannels() throws Exception {
        TestMedia.codecs();
        File file = folder.newFile("voice.m4a");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1);
        // Duration is in microseconds: 100 ms, and 22050 * 0.1 = 2205 samples.
        format.setLong(MediaFormat.KEY_DURATION, 100_000);
        // Two bytes per 16-bit mono sample, little-endian, the same byte order the frames are read
        // back in.
        ByteBuffer ramp = ByteBuffer.allocate(2205 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2205; i++) {
            ramp.putShort((short) i);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, ramp.array());

        VideoSource source = new VideoSource(file.getPath());
        assertTrue(source.hasAudio());
        // The builder's defaults give the mix format, and frame sizes are compared against
        // spec.getFrameSize().
        AudioSpec spec = new AudioSpec.AudioSpecBuilder().build();
        AnimationFrameSource sound = new AnimationFrameSource(source, spec);
        sound.start();
        assertTrue(sound.isAvailable());

        // The first frame starts at time 0 and is exactly one frame long.
        AudioFrame first = sound.nextFrame();
        assertEquals(0, first.getTimeMs());
        assertEquals(spec.getFrameSize(), first.getSize());
        ByteBuffer pcm = first.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
        // output sample n (left, right) is source sample n / 2
        assertEquals(0, pcm.getShort(0));
        assertEquals(0, pcm.getShort(2));
        // Each stereo output frame is 4 bytes (2 channels * 2 bytes), so offset 8 is output frame
        // 2, which holds source sample 2 / 2 = 1.
        assertEquals(1, pcm.getShort(8));
        assertEquals(1, pcm.getShort(10));
        // Byte offset 881 * 4 is the left channel of output frame 881, which holds source sample
        // 881 / 2 = 440.
        assertEquals(440, pcm.getShort(881 * 4));

        // 20 ms is output frame 882 at 44.1 kHz, that is source sample 441 at 22.05 kHz, so the
        // next frame starts there on both channels.
        sound.seek(20);
        ByteBuffer next = sound.nextFrame().getBuffer().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(441, next.getShort(0));
        assertEquals(441, next.getShort(2));
        sound.release();
    }
}
