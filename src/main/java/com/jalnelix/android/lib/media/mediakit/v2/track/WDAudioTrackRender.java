/*
 * Mixes the audio frames of all tracks active at one presentation time into a single output frame
 * of the render's size. onRenderPrepare sizes one reusable output buffer and creates a weighted
 * mixer. onMergeFrame copies each input frame's bytes into a per-track row and collects each
 * frame's volume as its weight. It then mixes the rows and writes the result, or silence, into the
 * shared output frame.
 */
package com.jalnelix.android.lib.media.mediakit.v2.track;

import com.jalnelix.android.lib.media.mediakit.util.ListUtils;
import com.jalnelix.android.lib.media.mediakit.v2.data.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.v2.data.WDAudioFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WDAudioTrackRender extends AudioTrackRender {


    private int mixSize = 0;
    /**
     * 混音权重
     */
    private List<Float> weights = new ArrayList<>();

    private byte[][] allAudioBytes;

    private AudioFrame audioFrame;
    private ByteBuffer byteBuffer;
    private int bytesPerFrame;

    private MultiAudioMixer multiAudioMixer;

    @Override
    protected void onRenderPrepare() {
        // E.g. 2 channels, 16 bits and 1024 samples per frame give 4096 bytes.
        bytesPerFrame = getChannelCount() * getBitNum() / 8 * getSamplePerFrame();
        byteBuffer = ByteBuffer.allocate(bytesPerFrame);

        audioFrame = new WDAudioFrame();
        audioFrame.setBuffer(byteBuffer);
        audioFrame.setSize(bytesPerFrame);

        multiAudioMixer = MultiAudioMixer.createWeightAudioMixer(weights);
    }

    @Override
    protected void onRenderRelease() {
        audioFrame = null;
        weights.clear();
    }

    @Override
    protected void onRenderEnd() {
        //DO NOTHING!!
    }

    @Override
    protected AudioFrame onMergeFrame(long presentationTimeUs, List<AudioFrame> frameList) {
        byteBuffer.clear();
        audioFrame.setPresentationTime(presentationTimeUs);
        // An empty or missing list yields a silent frame at the requested time.
        if (ListUtils.isEmpty(frameList)) {
            for (int i = 0; i < byteBuffer.array().length; i++) {
                byteBuffer.array()[i] = 0x00;
            }
        } else {
            // Rows are reallocated only when the number of tracks changes, and each row holds
            // exactly bytesPerFrame bytes.
            if (mixSize != frameList.size()) {
                allAudioBytes = new byte[frameList.size()][bytesPerFrame];
            }

            mixSize = frameList.size();
            weights.clear();

            for (int i = 0; i < frameList.size(); i++) {
                AudioFrame audioFrame = frameList.get(i);
                // Position and limit are narrowed to the frame's valid region, and get fills the
                // whole row. Each input must therefore supply at least bytesPerFrame bytes, or
                // ByteBuffer throws BufferUnderflowException.
                audioFrame.getBuffer().position(audioFrame.getOffset());
                audioFrame.getBuffer().limit(audioFrame.getOffset() + audioFrame.getSize());
                audioFrame.getBuffer().get(allAudioBytes[i]);
                weights.add(audioFrame.getVolume());
            }

            byte[] bytes = multiAudioMixer.mixRawAudioBytes(allAudioBytes);

            byteBuffer.clear();
            // A null or empty mix result is replaced by silence.
            if (bytes != null && bytes.length > 0) {
                byteBuffer.put(bytes);
            } else {
                for (int i = 0; i < byteBuffer.array().length; i++) {
                    byteBuffer.array()[i] = 0x00;
                }
            }

        }
        // Rewinds the output buffer so readers start at byte 0.
        byteBuffer.clear();
        return audioFrame;
    }
}
