package com.jalnelix.android.lib.media.mediakit.core.frame;

import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the 16-bit PCM frames added since the last mix into one, each scaled by its weight; the
 * sum is clipped to the 16-bit range. A frame shorter than the output counts as silence past its
 * end. The added frames are not recycled.
 */
public class AudioMixer {
    private final List<AudioFrame> frames = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();

    public void mix(float weight, AudioFrame frame) {
        if (frame != null) {
            frames.add(frame);
            weights.add(weight);
        }
    }

    /**
     * Writes the mix over dst's getSize() bytes from offset 0 and clears the added frames; with
     * nothing added dst is silence. The frames were rendered at sampleRate, as dst is.
     */
    public void mix(AudioFrame dst, int sampleRate) {
        ByteBuffer out = dst.getBuffer();
        int size = dst.getSize() / 2 * 2;
        for (int i = 0; i < size; i += 2) {
            float sum = 0;
            for (int j = 0; j < frames.size(); j++) {
                AudioFrame src = frames.get(j);
                if (i + 1 < src.getSize()) {
                    ByteBuffer in = src.getBuffer();
                    int at = src.getOffset() + i;
                    short sample = (short) ((in.get(at) & 0xff) | (in.get(at + 1) << 8));
                    sum += sample * weights.get(j);
                }
            }
            int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            out.put(i, (byte) value);
            out.put(i + 1, (byte) (value >> 8));
        }
        dst.setOffset(0);
        dst.setSize(size);
        frames.clear();
        weights.clear();
    }
}
