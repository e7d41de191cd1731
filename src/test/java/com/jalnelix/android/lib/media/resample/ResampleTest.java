/*
 * Checks the Resample converter in four ways: rate change with a channel downmix, block-by-block
 * input against one whole buffer, sample-format round trips with an upmix, and refusal of bad
 * setup. Each conversion runs in the same order: init with the input and output layout, format and
 * rate, then repeated resample and read through run(), then release. Layouts are passed as the
 * values STEREO and MONO, and formats as AVSampleFormat ordinals.
 */
package com.jalnelix.android.lib.media.resample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResampleTest {
    /**
     * Layout values handed to init; the byte counts below confirm STEREO gives two channels and
     * MONO one, e.g. 256 mono frames become 2048 bytes of two S32 channels.
     */
    private static final long STEREO = 3L;
    private static final long MONO = 4L;
    private static final int U8 = AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal();
    private static final int S16 = AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal();
    private static final int S32 = AVSampleFormat.AV_SAMPLE_FMT_S32.ordinal();

    /** one second of a 1 kHz stereo S16 sine at 44.1 kHz, amplitude 0.5, both channels alike */
    private static byte[] stereoSine() {
        // 44100 frames of two channels at 2 bytes each is 176400 bytes; each sample is written low
        // byte first, with the same value in both channels.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            short s = (short) Math.round(0.5 * 32767 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) s;
                pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** feeds pcm in blocks the way WDAudioTrack does: resample, then read what is waiting */
    private static byte[] run(Resample resample, byte[] pcm, int block) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < pcm.length; at += block) {
            int size = Math.min(block, pcm.length - at);
            byte[] in = new byte[size];
            System.arraycopy(pcm, at, in, 0, size);
            // resample returns the byte count now waiting, and read must hand back exactly that
            // many, so nothing is carried over between blocks.
            int length = resample.resample(in, size);
            byte[] converted = new byte[length];
            assertEquals(length, resample.read(converted, length));
            out.write(converted, 0, length);
        }
        return out.toByteArray();
    }

    private static double peakS16(byte[] pcm) {
        int peak = 0;
        // Each sample is rebuilt little-endian: the low byte masked to unsigned, the high byte
        // keeping its sign.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // Dividing by 32768 gives the peak as a fraction of full scale, to compare with the 0.5
        // amplitude.
        return peak / 32768.0;
    }

    @Test
    public void stereo44kS16ToMono48kS16KeepsDurationAndLevel() {
        Resample resample = new Resample();
        resample.init(STEREO, S16, 44100, MONO, S16, 48000);
        byte[] out = run(resample, stereoSine(), 4096);
        resample.release();

        // The output is mono S16, so 2 bytes a sample; one second at 48 kHz should give 48000
        // samples, within 2.
        int samples = out.length / 2;
        assertTrue("samples " + samples, Math.abs(samples - 48000) <= 2);
        // Downmixing two equal channels must keep the 0.5 amplitude rather than double it.
        assertEquals(0.5, peakS16(out), 0.01);
        // still a 1 kHz tone: 48 output samples a period, so sample 12 is a quarter period (the peak)
        assertEquals(0.5, ((short) ((out[24] & 0xff) | (out[25] << 8))) / 32768.0, 0.01);
    }

    @Test
    public void blocksConvertLikeOneBuffer() {
        byte[] pcm = stereoSine();
        Resample whole = new Resample();
        // Halving the rate to 22050 while keeping stereo S16 leaves block boundaries as the only
        // difference between the two runs.
        whole.init(STEREO, S16, 44100, STEREO, S16, 22050);
        Resample split = new Resample();
        split.init(STEREO, S16, 44100, STEREO, S16, 22050);
        // 1000 bytes is 250 frames: block edges fall at odd output positions
        assertArrayEquals(run(whole, pcm, pcm.length), run(split, pcm, 1000));
    }

    @Test
    public void formatsAndUpmixKeepTheSignal() {
        // mono U8 -> stereo S32 -> back to mono U8 at the same rate returns the input
        byte[] u8 = new byte[256];
        // Every U8 value from 0 to 255 appears once, so the round trip checks each level.
        for (int i = 0; i < u8.length; i++) {
            u8[i] = (byte) i;
        }
        Resample up = new Resample();
        up.init(MONO, U8, 8000, STEREO, S32, 8000);
        byte[] s32 = run(up, u8, u8.length);
        // 256 frames x 2 channels x 4 bytes for S32.
        assertEquals(256 * 2 * 4, s32.length);
        // channel 1 of frame 255 carries the U8 maximum 255, i.e. 127/128 of full scale
        int last = (s32[2044] & 0xff) | (s32[2045] & 0xff) << 8 | (s32[2046] & 0xff) << 16 | s32[2047] << 24;
        // Offset 2044 is 255 frames x 8 bytes plus 4 for the second channel. U8 is centred at 128,
        // so 255 lies 127/128 of full scale above zero.
        assertEquals(127 / 128.0, last / 2147483648.0, 1e-6);

        Resample down = new Resample();
        down.init(STEREO, S32, 8000, MONO, U8, 8000);
        // Blocks of 800 bytes are 100 stereo S32 frames, so the 2048 bytes arrive in three blocks,
        // the last of 448 bytes.
        assertArrayEquals(u8, run(down, s32, 100 * 8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownSampleFormatIsRefused() {
        // 7 is passed as an input format ordinal that init refuses.
        new Resample().init(STEREO, 7, 44100, STEREO, S16, 44100);
    }

    @Test(expected = IllegalStateException.class)
    public void resampleBeforeInitFails() {
        // resample on a Resample that was never given init must throw IllegalStateException.
        new Resample().resample(new byte[16], 16);
    }
}
