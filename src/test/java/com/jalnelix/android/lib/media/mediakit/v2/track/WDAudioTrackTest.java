/*
 * Feeds a six-channel AAC track through WDAudioTrackRender and checks that the first rendered
 * frame holds only the front left and right values. The extractor gets a 300 ms track whose
 * front-pair samples differ from the other four, and the decoder copies input straight to output.
 * Any mixing of the other channels would therefore show up as a wrong sample. Codecs, MediaKit and
 * file-descriptor access are set up in that order before the track and the render are built; the
 * render is prepared before render(0) and released at the end.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.jalnelix.android.lib.media.mediakit.MediaKit;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.source.FileSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A 5.1 sound track rendered to the render's stereo: its front pair is heard, in time. */
@RunWith(RobolectricTestRunner.class)
// the v2 export test's sandbox
@Config(instrumentedPackages = "com.jalnelix.android.lib.media.mediakit.v2", shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class})
public class WDAudioTrackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void surroundSoundIsRenderedAsItsFrontPair() throws Exception {
        TestMedia.codecs();
        MediaKit.getInstance().init(RuntimeEnvironment.getApplication());
        TestMedia.filesByDescriptor();
        File clip = folder.newFile("surround.mp4");
        // 44.1 kHz with six channels; the max input size of 12288 bytes is 1024 frames of six
        // 16-bit channels (1024 x 6 x 2), the same as the decoder's buffers below.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 6);
        format.setLong(MediaFormat.KEY_DURATION, 300_000L);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 12288);
        // the decoder hands on whole six-channel frames, as a device's does
        ShadowMediaCodec.addDecoder("c2.test.aac.decoder",
                new ShadowMediaCodec.CodecConfig(12288, 12288, (in, out) -> out.put(in)));
        // 16-bit frames of six channels: the front pair at 0x1000, the other four at 0x7000
        ByteBuffer pcm = ByteBuffer.allocate(44100 * 3 / 10 * 12).order(ByteOrder.LITTLE_ENDIAN);
        // 300 ms at 44100 Hz is 13230 frames of 12 bytes each (six channels x 2 bytes). i % 6 is
        // the channel within a frame, so only channels 0 and 1 get 0x1000.
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort((short) (i % 6 < 2 ? 0x1000 : 0x7000));
        }
        // The PCM bytes are registered under the clip's path, so reading the clip through the
        // extractor yields them as the track's samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, pcm.array());

        WDAudioTrackRender render = new WDAudioTrackRender();
        WDAudioTrack track = new WDAudioTrack();
        track.setDataSource(new FileSource(clip.getPath()));
        render.addTrack(track);
        render.prepare();
        // render(0) asks for the frame at time zero; the loop below reads it as 16-bit
        // little-endian values starting from its offset.
        AudioFrame frame = render.render(0);
        // duplicate() gives the reader its own position, so moving it leaves the frame's buffer
        // untouched.
        ByteBuffer out = frame.getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        out.position(frame.getOffset());
        // size / 2 counts 16-bit samples. Every one, left and right alike, must be 0x1000 and
        // never one of the 0x7000 values of the other channels.
        for (int i = 0; i < frame.getSize() / 2; i++) {
            assertEquals("sample " + i, 0x1000, out.getShort());
        }
        render.release();
    }
}
