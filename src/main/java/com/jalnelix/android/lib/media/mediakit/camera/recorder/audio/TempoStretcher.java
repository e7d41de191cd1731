/*
 * Stretches or compresses the tempo of interleaved 16-bit PCM and resamples the result in one
 * streaming pipeline. write appends whole frames to inputBuffer and runs processBuffer.
 * processBuffer either passes the input through or, in processChunk, finds pitch periods
 * (detectPeriod, findPeriod, matchesPrevious) and overlap-adds them into outputBuffer. changeRate
 * then moves the newly produced frames into pendingBuffer and interpolates them back into
 * outputBuffer. read hands out finished frames, and flush pads the input with silence to push the
 * tail through, trimming the result to the expected length.
 */
package com.jalnelix.android.lib.media.mediakit.camera.recorder.audio;

import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Changes the tempo of 16-bit PCM audio by detecting the pitch period and overlap-adding
 * periods, then resamples the result by linear interpolation to the target sample rate.
 */
final class TempoStretcher {
    // Desired.
    private final float rate;
    private final float pitch;
    /**
     * Input rate divided by target rate, e.g. 44100 over 48000 gives 0.91875; times pitch it
     * becomes the resampling ratio that processBuffer passes to changeRate.
     */
    private final float scale;

    // Basic properties.
    private final int sampleRate;
    private final int channels;
    private final int minPeriod;
    private final int maxPeriod;
    private final int chunkSize;

    // Internal buffers.
    private final short[] downsampled;
    /**
     * Counts and capacities are in frames, while each array holds capacity times channels
     * interleaved shorts, so an index is a frame number times channels.
     */
    private int inputCount;
    private int inputCapacity;
    private short[] inputBuffer;
    private int outputCount;
    private int outputCapacity;
    private short[] outputBuffer;
    private int pendingCount;
    private int pendingCapacity;
    private short[] pendingBuffer;

    // Internal counters.
    private int skipCount;
    /**
     * Resampling phase carried between changeRate calls: phaseIndex counts input frames and
     * phaseCount output frames within one cycle of newSampleRate inputs.
     */
    private int phaseIndex;
    private int phaseCount;
    /**
     * The raw period from the last detectPeriod call and the minDiff it had, which matchesPrevious
     * compares against.
     */
    private int lastPeriod;
    private int prevMinDiff;
    /**
     * Per-sample mean differences of the best and worst candidates from the latest findPeriod
     * call.
     */
    private int minDiff;
    private int maxDiff;

    /**
     * Create a new instance of {@code TempoStretcher} with output sample-rate specified.
     */
    public TempoStretcher(int sampleRate, int channels, float rate, float pitch, int targetRate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // These are the periods of 400 Hz and 65 Hz tones in frames, e.g. 110 and 678 at 44100 Hz,
        // which gives a chunkSize of 1356.
        minPeriod = sampleRate / 400;
        maxPeriod = sampleRate / 65;
        chunkSize = maxPeriod * 2;
        downsampled = new short[chunkSize];
        inputCapacity = chunkSize;
        inputBuffer = new short[chunkSize * channels];
        outputCapacity = chunkSize;
        outputBuffer = new short[chunkSize * channels];
        pendingCapacity = chunkSize;
        pendingBuffer = new short[chunkSize * channels];
        phaseIndex = 0;
        phaseCount = 0;
        lastPeriod = 0;
        this.rate = rate;
        this.pitch = pitch;
        scale = (float) sampleRate / targetRate;
    }

    public void write(ShortBuffer buffer) {
        // Only whole frames are taken, and a trailing partial frame stays in the caller's buffer;
        // processing runs at once, so read can return output right after.
        int remaining = buffer.remaining() / channels;
        ensureInputCapacity(remaining);
        buffer.get(inputBuffer, inputCount * channels, remaining * channels * 2 / 2);
        inputCount += remaining;
        processBuffer();
    }

    public void read(ShortBuffer buffer) {
        // Copies as many frames as fit, then shifts the rest of outputBuffer to index 0, where
        // output always begins.
        int count = Math.min(buffer.remaining() / channels, outputCount);
        buffer.put(outputBuffer, 0, channels * count);
        outputCount -= count;
        System.arraycopy(outputBuffer, count * channels, outputBuffer, 0, outputCount * channels);
    }

    public void flush() {
        int count = inputCount;
        // Expected output in frames: inputCount shrunk by the tempo ratio rate/pitch, plus the
        // pending frames, then divided by the resampling ratio scale*pitch and rounded by adding
        // 0.5.
        float finalRate = count / (rate / pitch) + pendingCount;
        float remainingRate = scale * pitch;
        float theoreticalCount = finalRate / remainingRate + 0.5f;
        int maxOutputCount = outputCount + (int) theoreticalCount;

        // Two chunks of silence let processChunk, which needs a full chunk ahead of each position,
        // reach the last real frames.
        ensureInputCapacity(count + 2 * chunkSize);
        for (int a = 0; a < 2 * chunkSize * channels; a++) {
            inputBuffer[count * channels + a] = 0;
        }
        inputCount += 2 * chunkSize;
        processBuffer();
        // Output made only from the padding is cut off, so at most the estimated count is added.
        if (outputCount > maxOutputCount) {
            outputCount = maxOutputCount;
        }

        // Whatever input is left is padding, so it is dropped together with pending skips and
        // pending resample frames; the phase counters and lastPeriod are kept.
        inputCount = 0;
        skipCount = 0;
        pendingCount = 0;
    }

    public int getOutputCount() {
        return outputCount;
    }

    private void ensureOutputCapacity(int neededCount) {
        if (outputCount + neededCount > outputCapacity) {
            // Growth is half the old capacity plus the request, e.g. 1356 frames with 100 needed
            // becomes 2134, and existing samples are copied over.
            outputCapacity = outputCapacity + (outputCapacity / 2) + neededCount;
            outputBuffer = Arrays.copyOf(outputBuffer, outputCapacity * channels);
        }
    }

    private void ensureInputCapacity(int neededCount) {
        if (inputCount + neededCount > inputCapacity) {
            inputCapacity = inputCapacity + (inputCapacity / 2) + neededCount;
            inputBuffer = Arrays.copyOf(inputBuffer, inputCapacity * channels);
        }
    }

    /**
     * Drops consumed frames by shifting the rest to the front; frameCount must not exceed
     * inputCount.
     */
    private void removeInput(int frameCount) {
        int remainingFrames = inputCount - frameCount;
        System.arraycopy(inputBuffer, frameCount * channels, inputBuffer, 0,
                remainingFrames * channels);
        inputCount = remainingFrames;
    }

    /**
     * Copies frameCount frames starting at the specified position to the output buffer.
     */
    private void appendOutput(short[] in, int position, int frameCount) {
        ensureOutputCapacity(frameCount);
        System.arraycopy(in, position * channels, outputBuffer, outputCount * channels,
                frameCount * channels);
        outputCount += frameCount;
    }

    /**
     * Copies up to one chunk of pending skipped input frames straight to the output.
     */
    private int drainInput(int position) {
        // The copy is capped at chunkSize because processChunk only guarantees a full chunk of
        // input after position, which keeps the copy inside the filled part of inputBuffer.
        int count = Math.min(chunkSize, skipCount);
        appendOutput(inputBuffer, position, count);
        skipCount -= count;
        return count;
    }

    /**
     * Averages groups of {@code downsampleFactor} frames (all channels) starting at the
     * specified position into {@code downsampled}.
     */
    private void downsample(short[] buffer, int position, int downsampleFactor) {
        // Fills chunkSize/factor values, each averaging factor*channels consecutive shorts, i.e.
        // factor whole frames. For 44100 Hz stereo the factor is 11, so 123 values each average 22
        // samples; with factor 1 it just mixes the channels to mono.
        int length = chunkSize / downsampleFactor;
        int downsampledSize = downsampleFactor * channels;
        int offset = position * channels;

        for (int a = 0; a < length; a++) {
            int v = 0;
            int k = a * downsampledSize + offset;
            for (int t = 0; t < downsampledSize; t++) {
                v += buffer[k + t];
            }
            v /= downsampledSize;
            downsampled[a] = (short) v;
        }
    }

    private int findPeriod(short[] buffer, int position, int minPeriod, int maxPeriod) {
        // sum*bestPeriod versus minDiff*a compares sum/a with minDiff/bestPeriod without dividing.
        // Because bestPeriod starts at 0, the first candidate is always taken, and because
        // worstDiff starts at 0, any nonzero sum becomes the first worst.
        int bestPeriod = 0;
        int worstPeriod = 255;
        int worstDiff = 0;
        int minDiff = 1;
        int offset = position * channels;

        // Try every possible period.
        // For each possible period, calc the difference between one period and the next period
        // with this gap.
        for (int a = minPeriod; a <= maxPeriod; a++) {
            // Calc the value of the difference between the two periods.
            int sum = 0;
            // Reads 2*a values from offset, one value per period sample, so the data must be mono
            // and hold at least twice maxPeriod values from there.
            for (int t = 0; t < a; t++) {
                sum += Math.abs(buffer[offset + t] - buffer[offset + a + t]);
            }
            // Compare differences normalized by the period; ties keep the shorter period.
            if (sum * bestPeriod < minDiff * a) {
                minDiff = sum;
                bestPeriod = a;
            }
            if (sum * worstPeriod > worstDiff * a) {
                worstDiff = sum;
                worstPeriod = a;
            }
        }
        // Optimum value is the normalized value (divided by the period).
        this.minDiff = minDiff / bestPeriod;
        maxDiff = worstDiff / worstPeriod;

        // The period is in units of the searched buffer, so a result from downsampled data is a
        // coarse value that detectPeriod multiplies back by its factor.
        return bestPeriod;
    }

    /**
     * Returns true when detectPeriod should reuse lastPeriod. With previous set, that needs weak
     * contrast (maxDiff at most three times minDiff) and a match more than 1.5 times worse than
     * the last one. E.g. prevMinDiff 10 and minDiff 16 give 32 > 30, so the old period wins if
     * maxDiff is at most 48. Without previous, any worse match keeps the old period.
     */
    private boolean matchesPrevious(int minDiff, int maxDiff, boolean previous) {
        // No difference measured or no previous period yet.
        if (minDiff == 0 || lastPeriod == 0) {
            return false;
        }
        if (previous) {
            if (maxDiff > minDiff * 3) {
                return false;
            }
            if (minDiff * 2 <= prevMinDiff * 3) {
                return false;
            }
        } else {
            if (minDiff <= prevMinDiff) {
                return false;
            }
        }

        return true;
    }

    private int detectPeriod(short[] buffer, int position, boolean previous) {
        // Search on a signal reduced to roughly 4kHz and, for several channels, averaged
        // down to a single channel.
        int calculateIndex;
        // E.g. 44100 Hz gives a factor of 11, so the coarse search runs at about 4009 Hz over
        // periods 10 to 61.
        if (sampleRate > 4000) {
            calculateIndex = sampleRate / 4000;
        } else {
            calculateIndex = 1;
        }

        int period;
        if (channels != 1 || calculateIndex != 1) {
            downsample(buffer, position, calculateIndex);
            period = findPeriod(downsampled, 0, minPeriod / calculateIndex,
                    maxPeriod / calculateIndex);
            // Refine around the scaled period, kept within the min-max range.

            if (calculateIndex != 1) {
                // Refinement covers four coarse steps on either side in full-rate frames; e.g. a
                // coarse 20 at factor 11 searches 176 to 264.
                int minP = period * calculateIndex - 4 * calculateIndex;
                int maxP = period * calculateIndex + 4 * calculateIndex;
                if (minP < minPeriod) {
                    minP = minPeriod;
                }
                if (maxP > maxPeriod) {
                    maxP = maxPeriod;
                }
                // Mono input is searched in place, while several channels are first mixed to mono
                // at full rate.
                if (channels == 1) {
                    period = findPeriod(buffer, position, minP, maxP);
                } else {
                    downsample(buffer, position, 1);
                    period = findPeriod(downsampled, 0, minP, maxP);
                }
            }
        } else {
            // Mono input at 7999 Hz or less has factor 1 and needs no reduction; several channels
            // at that rate were already searched at full resolution above.
            period = findPeriod(buffer, position, minPeriod, maxPeriod);
        }

        // minDiff and maxDiff are those of the last findPeriod call, which is the refined search
        // when there was one.
        int result = matchesPrevious(minDiff, maxDiff, previous) ? lastPeriod : period;

        prevMinDiff = minDiff;
        // The new period and its minDiff are stored even when the old period is returned.
        lastPeriod = period;
        return result;
    }

    private void copyToPending(int maxCount) {
        // Moves the frames written after index maxCount, i.e. those made by the current
        // processBuffer call, to the end of pendingBuffer and trims the output back to maxCount.
        int length = outputCount - maxCount;
        if (pendingCount + length > pendingCapacity) {
            pendingCapacity = pendingCapacity + (pendingCapacity / 2) + length;
            pendingBuffer = Arrays.copyOf(pendingBuffer, pendingCapacity * channels);
        }

        System.arraycopy(outputBuffer, maxCount * channels, pendingBuffer, pendingCount * channels,
                channels * length);
        outputCount = maxCount;
        pendingCount += length;
    }

    /**
     * changeRate passes pendingCount-1 here, so the last frame stays as the left neighbour for the
     * next interpolation.
     */
    private void removePending(int maxCount) {
        if (maxCount == 0) {
            return;
        }

        System.arraycopy(pendingBuffer, maxCount * channels, pendingBuffer, 0,
                (pendingCount - maxCount) * channels);
        pendingCount -= maxCount;
    }

    private short interpolate(short[] buffer, int position, int newSampleRate,
            int oldSampleRate) {
        short left = buffer[position];
        short right = buffer[position + channels];
        // Reads the next frame of the same channel as the right neighbour. The left frame gets
        // weight (phaseIndex+1)*old minus phaseCount*new out of old, and the right frame gets the
        // rest. E.g. with new 11025, old 12000, phaseIndex 0 and phaseCount 1, the weights are 975
        // and 11025 out of 12000.
        int outputFraction = this.phaseCount * newSampleRate;
        int inputFraction1 = (this.phaseIndex + 1) * oldSampleRate;
        int inputFraction2 = this.phaseIndex * oldSampleRate;

        int scale1 = inputFraction1 - outputFraction;
        int scale2 = inputFraction1 - inputFraction2;

        int value = (left * scale1 + right * (scale2 - scale1)) / scale2;
        return (short) value;
    }

    private void changeRate(float rate, int maxOutputCount) {
        int newSampleRate = sampleRate;
        // Output frames per input frame are oldSampleRate/newSampleRate, i.e. 1/rate. Both are
        // halved until at most 16384, so a sample times a weight stays within int (32767 times
        // 16384 is below 2^31). E.g. 44100 with rate 0.91875 gives about 48000, and the pair is
        // halved twice to 11025 and about 12000.
        int oldSampleRate = (int) (sampleRate / rate);
        while (oldSampleRate > (1 << 14) || newSampleRate > (1 << 14)) {
            newSampleRate /= 2;
            oldSampleRate /= 2;
        }
        // Nothing new was produced this call, so the pending frames and the phase stay as they
        // are.
        if (outputCount == maxOutputCount) {
            return;
        }
        copyToPending(maxOutputCount);

        // Every input frame except the last, which has no right neighbour yet, emits output frames
        // while the next input position is still ahead of the output position.
        for (int a = 0; a < pendingCount - 1; a++) {
            while ((phaseIndex + 1) * oldSampleRate > phaseCount * newSampleRate) {
                ensureOutputCapacity(1);
                for (int t = 0; t < channels; t++) {
                    outputBuffer[outputCount * channels + t] =
                            interpolate(pendingBuffer, a * channels + t, newSampleRate,
                                    oldSampleRate);
                }
                phaseCount++;
                outputCount++;
            }
            phaseIndex++;
            // After newSampleRate inputs exactly oldSampleRate outputs must exist; resetting both
            // counters keeps their products small.
            if (phaseIndex == newSampleRate) {
                phaseIndex = 0;
                if (phaseCount != oldSampleRate) {
                    throw new IllegalStateException();
                }
                phaseCount = 0;
            }
        }
        removePending(pendingCount - 1);
    }

    /**
     * Cross-fades one period into the next and writes the result to the output, skipping
     * input. Returns the number of frames written.
     */
    private int overlapAddForward(short[] buffer, int position, float fastRate, int period) {
        // The output length makes input consumed over output written equal fastRate. From 2 upward
        // only the cross-fade is shortened: fastRate 3 with period 100 writes 50 frames for 150
        // consumed. Below 2 a full period is written and skipCount frames are later copied
        // unchanged: fastRate 1.5 writes 100 frames from 200 and then skips 100, 300 in for 200
        // out.
        int removedFrames;
        if (fastRate >= 2f) {
            removedFrames = (int) (period / (fastRate - 1));
        } else {
            removedFrames = period;
            skipCount = (int) (period * (2 - fastRate) / (fastRate - 1));
        }
        ensureOutputCapacity(removedFrames);
        crossFade(removedFrames, channels, outputBuffer, outputCount, buffer, position,
                buffer, position + period);
        outputCount += removedFrames;
        return removedFrames;
    }

    private int overlapAddReverse(short[] buffer, int position, float rate, int period) {
        // Writes one period unchanged, then fades from the following period back into the same
        // one, so material repeats, and only removedFrames input frames count as consumed. Rate
        // 0.25 with period 100 writes 133 frames for 33 consumed. From 0.5 upward a full period is
        // faded and then skipped: rate 0.75 gives 200 written for 100 consumed plus 200 skipped,
        // 300 in for 400 out.
        int removedFrames;
        if (rate < 0.5f) {
            removedFrames = (int) (period * rate / (1 - rate));
        } else {
            removedFrames = period;
            skipCount = (int) (period * (2 * rate - 1) / (1 - rate));
        }
        int minFrames = period + removedFrames;
        ensureOutputCapacity(minFrames);
        System.arraycopy(buffer, position * channels, outputBuffer, outputCount * channels,
                period * channels);
        int lastPosition = period + outputCount;
        crossFade(removedFrames, channels, outputBuffer, lastPosition, buffer, position + period,
                buffer, position);
        outputCount += minFrames;
        return removedFrames;
    }

    private void processChunk(float fastRate) {
        // Period search reads up to chunkSize frames past each position, so work needs a full
        // chunk and stops once fewer remain; the leftover frames wait for the next write or flush.
        if (inputCount < chunkSize) {
            return;
        }

        int a = 0;
        do {
            int consumed;
            if (skipCount > 0) {
                consumed = drainInput(a);
            } else {
                int period = detectPeriod(inputBuffer, a, true);
                if (fastRate > 1.0) {
                    // The forward path consumes the first period plus the frames it wrote; the
                    // reverse path consumes only its removedFrames.
                    consumed = period + overlapAddForward(inputBuffer, a, fastRate, period);
                } else {
                    consumed = overlapAddReverse(inputBuffer, a, fastRate, period);
                }
            }
            a += consumed;
        } while (a + chunkSize <= inputCount);
        removeInput(a);
    }

    private void processBuffer() {
        // Frames before maxCount were resampled by earlier calls, so only the frames added now go
        // to changeRate.
        int maxCount = outputCount;
        // rate/pitch is the tempo change done by overlap-add and scale*pitch the resampling ratio.
        // E.g. rate 1, pitch 2 and scale 1 first doubles the length, then resampling at ratio 2
        // halves it again, leaving the length unchanged and the pitch raised.
        float fastRate = rate / pitch;
        float oldSpeed = scale * pitch;

        // Ratios within 0.00001 of 1 copy the input through unchanged.
        if (fastRate > 1.00001 || fastRate < 0.99999) {
            processChunk(fastRate);
        } else {
            appendOutput(inputBuffer, 0, inputCount);
            inputCount = 0;
        }

        if (oldSpeed != 1.0) {
            changeRate(oldSpeed, maxCount);
        }
    }

    private static void crossFade(int frameCount, int channels, short[] dst, int dstStart,
                                  short[] src1, int s1start, short[] src2, int s2start) {
        for (int k = 0; k < channels; k++) {
            int p0 = s1start * channels + k;
            int p1 = s2start * channels + k;
            int p2 = dstStart * channels + k;
            for (int t = 0; t < frameCount; t++) {
                // Linear fade per channel: at t=0 the output is all src1, and src2's weight grows
                // by one part in frameCount per frame, e.g. 4,3,2,1 against 0,1,2,3 for frameCount
                // 4. A frameCount of 0 writes nothing and never divides.
                dst[p2] = (short) ((src1[p0] * (frameCount - t) + src2[p1] * t) / frameCount);
                p2 += channels;
                p0 += channels;
                p1 += channels;
            }
        }
    }
}
