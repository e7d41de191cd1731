/*
 * Checks two things. Recycling a pooled CodecOutputFrame twice must not put it in the pool twice.
 * AudioMixer must sum 16-bit samples by weight, clamp them to the short range, treat a shorter
 * clip as silent past its end, and hold no clips after each mix.
 */
package com.jalnelix.android.lib.media.mediakit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.jalnelix.android.lib.media.mediakit.core.frame.AudioMixer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.CodecOutputFrame;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Pooled frames and the audio mix the players and exporters rest on.
 */
public class FrameRulesTest {

    @Test
    public void aFrameRecycledTwiceIsPooledOnce() {
        CodecOutputFrame frame = CodecOutputFrame.obtain(16);
        frame.recycle();
        frame.recycle();
        // Had the double recycle pooled the frame twice, both obtains could hand back that same
        // object.
        assertNotSame(CodecOutputFrame.obtain(16), CodecOutputFrame.obtain(16));
    }

    private static AudioFrame pcm(int size, short... samples) {
        AudioFrame frame = AudioFrame.create(size);
        ByteBuffer buffer = frame.getBuffer();
        for (int i = 0; i < samples.length; i++) {
            // Absolute puts write each 16-bit sample at byte offset i*2, leaving the buffer's
            // position unchanged.
            buffer.putShort(i * 2, samples[i]);
        }
        return frame;
    }

    @Test
    public void clipsAreMixedByWeightClippedAndSilentPastTheirEnd() {
        AudioMixer mixer = new AudioMixer();
        mixer.mix(1f, pcm(8, (short) 1000, (short) 30000, (short) -30000, (short) 7));
        mixer.mix(0.5f, pcm(4, (short) 2000, (short) 10000));
        AudioFrame out = pcm(8);
        mixer.mix(out, 44100);
        ByteBuffer buffer = out.getBuffer();
        // 1000 × 1 + 2000 × 0.5 = 2000.
        assertEquals(2000, buffer.getShort(0));
        // 30000 + 10000 × 0.5 = 35000, which clamps to 32767.
        assertEquals(Short.MAX_VALUE, buffer.getShort(2));
        // The second clip holds only 4 bytes, so samples 2 and 3 come from the first clip alone.
        assertEquals(-30000, buffer.getShort(4));
        assertEquals(7, buffer.getShort(6));
        // the added clips are used up: the next mix is silence
        mixer.mix(out, 44100);
        assertEquals(0, out.getBuffer().getShort(0));
    }
}
