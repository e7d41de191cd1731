package com.jalnelix.android.lib.media.mediakit.v2.track;

import java.util.List;

/**
 * Mixes rows of 16-bit little-endian PCM of the same length into one row: each sample is the sum
 * of the rows' samples, each times its weight (the weights list is read at every mix, row i with
 * weight i, 1 where it has none), clipped to the 16-bit range.
 */
public class MultiAudioMixer {
    private final List<Float> weights;

    private MultiAudioMixer(List<Float> weights) {
        this.weights = weights;
    }

    public static MultiAudioMixer createWeightAudioMixer(List<Float> weights) {
        return new MultiAudioMixer(weights);
    }

    public byte[] mixRawAudioBytes(byte[][] rows) {
        if (rows == null || rows.length == 0) {
            return null;
        }
        byte[] mixed = new byte[rows[0].length];
        for (int i = 0; i + 1 < mixed.length; i += 2) {
            float sum = 0;
            for (int j = 0; j < rows.length; j++) {
                short sample = (short) ((rows[j][i] & 0xff) | (rows[j][i + 1] << 8));
                sum += sample * (j < weights.size() ? weights.get(j) : 1f);
            }
            int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            mixed[i] = (byte) value;
            mixed[i + 1] = (byte) (value >> 8);
        }
        return mixed;
    }
}
