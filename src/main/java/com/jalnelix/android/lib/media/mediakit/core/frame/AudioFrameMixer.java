/*
 * Mixes several equal-length 16-bit little-endian PCM frames into one output frame with a weight
 * per frame, averaging the weighted samples. Callers add frames, then call read once; every read
 * empties both lists, so frames must be added again for each mix.
 */
package com.jalnelix.android.lib.media.mediakit.core.frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioFrameMixer {
    private List<AudioFrame> audioFrameList = new ArrayList();
    /**
     * Kept index-aligned with audioFrameList; a null frame adds to neither list.
     */
    private List<Float> weightList = new ArrayList();

    public void addFrame(float weight, AudioFrame audioFrame) {
        if (audioFrame != null) {
            this.weightList.add(Float.valueOf(weight));
            this.audioFrameList.add(audioFrame);
        }
    }

    public void addFrame(AudioFrame audioFrame) {
        addFrame(1.0f, audioFrame);
    }

    public void read(AudioFrame outFrame, int size) {
        outFrame.setOffset(0);
        outFrame.setSize(size);
        if (this.audioFrameList.size() == 0) {
            // No input yields a cleared frame of the requested size.
            outFrame.clear();
            this.audioFrameList.clear();
            this.weightList.clear();
            return;
        }
        for (AudioFrame src : this.audioFrameList) {
            if (src.getSize() != size) {
                throw new IllegalStateException("mix frame size not same");
            }
        }
        AudioFrame selfFrame = this.audioFrameList.get(0);
        // A single frame at weight 1.0 is copied as is, skipping the sample loop.
        if (this.audioFrameList.size() == 1 && this.weightList.size() == 1 && this.weightList.get(0).floatValue() == 1.0f) {
            outFrame.put(selfFrame.getBuffer(), selfFrame.getOffset(), selfFrame.getSize());
            this.audioFrameList.clear();
            this.weightList.clear();
            return;
        }
        ByteBuffer buffer = outFrame.getBuffer();
        int weightCount = this.audioFrameList.size();
        // 16-bit little-endian samples
        int count = size / 2;
        for (int i = 0; i < count; i++) {
            int sum = 0;
            for (int j = 0; j < weightCount; j++) {
                AudioFrame src2 = this.audioFrameList.get(j);
                ByteBuffer data = src2.getBuffer();
                sum = (int) (((float) sum) + (((short) ((data.get((src2.getOffset() + (i * 2)) + 1) & 0xff) << 8) | ((short) (data.get(src2.getOffset() + (i * 2)) & 0xff))) * this.weightList.get(j).floatValue()));
            }
            // Example: two frames at weight 1.0 with samples 1000 and 3000 give sum 4000, then
            // 2000 after dividing by the count of 2.
            sum /= weightCount;
            // Absolute puts start at index 0, matching the offset set above; 2000 is written as
            // low byte 208 then high byte 7, since 7 * 256 + 208 = 2000.
            buffer.put(i * 2, (byte) ((short) (sum & 255)));
            buffer.put(i * 2 + 1, (byte) ((short) ((sum & 0xff00) >> 8)));
        }
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(size);
        this.audioFrameList.clear();
        this.weightList.clear();
    }
}
