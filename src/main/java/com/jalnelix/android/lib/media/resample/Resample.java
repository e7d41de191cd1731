package com.jalnelix.android.lib.media.resample;

import java.util.Arrays;

/**
 * Converts interleaved PCM between sample formats (AVSampleFormat ordinals), channel layouts
 * (channel masks: 4 mono, 3 stereo) and sample rates. resample() takes one input block and returns
 * how many converted bytes are waiting; read() takes them out. The rate change interpolates
 * linearly and carries its position across blocks, so a stream cut into blocks converts like one
 * block.
 */
public class Resample {
    private int inChannels;
    private int inBytes;
    private int inFormat;
    private int outChannels;
    private int outBytes;
    private int outFormat;
    /** input frames per output frame */
    private double step;

    /** the last input frame of the previous block, in output channels; null before the first block */
    private float[] lastFrame;
    /** position of the next output frame, in input frames counted from lastFrame */
    private double position;

    private byte[] pending = new byte[0];
    private int pendingSize;

    public void init(long inChannelLayout, int inSampleFormat, int inSampleRate,
                     long outChannelLayout, int outSampleFormat, int outSampleRate) {
        if (inSampleRate <= 0 || outSampleRate <= 0) {
            throw new IllegalArgumentException("sample rate " + inSampleRate + " -> " + outSampleRate);
        }
        inChannels = channelCount(inChannelLayout);
        outChannels = channelCount(outChannelLayout);
        inFormat = inSampleFormat;
        outFormat = outSampleFormat;
        inBytes = bytesPerSample(inSampleFormat);
        outBytes = bytesPerSample(outSampleFormat);
        step = (double) inSampleRate / outSampleRate;
        lastFrame = null;
        position = 0;
        pendingSize = 0;
    }

    /**
     * Converts the first size bytes of input (whole frames; a partial frame at the end is
     * dropped) and returns the number of converted bytes waiting to be read.
     */
    public int resample(byte[] input, int size) {
        if (step <= 0) {
            throw new IllegalStateException("init() was not called");
        }
        int frames = Math.min(size, input.length) / (inBytes * inChannels);
        if (frames == 0) {
            return pendingSize;
        }
        // frame 0 of the work buffer is the previous block's last frame, when there is one
        int offset = lastFrame == null ? 0 : 1;
        float[] work = new float[(frames + offset) * outChannels];
        if (lastFrame != null) {
            System.arraycopy(lastFrame, 0, work, 0, outChannels);
        }
        float[] frame = new float[inChannels];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < inChannels; c++) {
                frame[c] = readSample(input, (i * inChannels + c) * inBytes);
            }
            mixChannels(frame, work, (i + offset) * outChannels);
        }

        int last = frames + offset - 1;
        int count = 0;
        while (position + count * step <= last) {
            count++;
        }
        ensurePending(pendingSize + count * outChannels * outBytes);
        for (int n = 0; n < count; n++) {
            double p = position + n * step;
            int i = (int) p;
            float fraction = (float) (p - i);
            int next = Math.min(i + 1, last);
            for (int c = 0; c < outChannels; c++) {
                float a = work[i * outChannels + c];
                float b = work[next * outChannels + c];
                writeSample(a + (b - a) * fraction, pendingSize);
                pendingSize += outBytes;
            }
        }
        position += count * step - last;
        lastFrame = Arrays.copyOfRange(work, last * outChannels, (last + 1) * outChannels);
        return pendingSize;
    }

    /**
     * Moves up to length converted bytes into output and returns how many were moved.
     */
    public int read(byte[] output, int length) {
        int n = Math.max(0, Math.min(Math.min(length, output.length), pendingSize));
        System.arraycopy(pending, 0, output, 0, n);
        System.arraycopy(pending, n, pending, 0, pendingSize - n);
        pendingSize -= n;
        return n;
    }

    public void release() {
        pending = new byte[0];
        pendingSize = 0;
        lastFrame = null;
        position = 0;
    }

    private void mixChannels(float[] in, float[] out, int at) {
        if (inChannels == outChannels) {
            System.arraycopy(in, 0, out, at, outChannels);
        } else if (outChannels == 1) {
            float sum = 0;
            for (float v : in) {
                sum += v;
            }
            out[at] = sum / inChannels;
        } else {
            // fewer channels in than out: repeat the input channels in turn
            for (int c = 0; c < outChannels; c++) {
                out[at + c] = in[c % inChannels];
            }
        }
    }

    private float readSample(byte[] b, int i) {
        if (inFormat == AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal()) {
            return ((b[i] & 0xff) - 128) / 128f;
        } else if (inFormat == AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal()) {
            return (short) ((b[i] & 0xff) | (b[i + 1] << 8)) / 32768f;
        } else {
            int v = (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | b[i + 3] << 24;
            return (float) (v / 2147483648.0);
        }
    }

    private void writeSample(float value, int i) {
        double v = Math.max(-1.0, Math.min(1.0, value));
        byte[] b = pending;
        if (outFormat == AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal()) {
            b[i] = (byte) Math.max(0, Math.min(255, Math.round(v * 128) + 128));
        } else if (outFormat == AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal()) {
            int s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v * 32768)));
            b[i] = (byte) s;
            b[i + 1] = (byte) (s >> 8);
        } else {
            long l = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v * 2147483648.0)));
            int s = (int) l;
            b[i] = (byte) s;
            b[i + 1] = (byte) (s >> 8);
            b[i + 2] = (byte) (s >> 16);
            b[i + 3] = (byte) (s >> 24);
        }
    }

    private void ensurePending(int size) {
        if (size > pending.length) {
            pending = Arrays.copyOf(pending, Math.max(size, pending.length * 2));
        }
    }

    private static int channelCount(long layout) {
        int count = Long.bitCount(layout);
        if (count == 0) {
            throw new IllegalArgumentException("channel layout " + layout);
        }
        return count;
    }

    private static int bytesPerSample(int format) {
        if (format == AVSampleFormat.AV_SAMPLE_FMT_U8.ordinal()) {
            return 1;
        } else if (format == AVSampleFormat.AV_SAMPLE_FMT_S16.ordinal()) {
            return 2;
        } else if (format == AVSampleFormat.AV_SAMPLE_FMT_S32.ordinal()) {
            return 4;
        }
        throw new IllegalArgumentException("sample format " + format);
    }
}
