/*
 * Produces one decoded audio frame for a track layer at a layer-local time. It returns null when
 * the track's audio is disabled, when a non-repeating track is past its source duration, or when
 * no usable decoder exists. Decoders are kept in the root render's param map keyed by source, so
 * tracks on the same source share one decoder. A decoder is created and prepared on first lookup
 * only for an AudioSource that has audio.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.AudioSourceDecoder;
import com.jalnelix.android.lib.media.mediakit.core.source.AudioSource;
import com.jalnelix.android.lib.media.mediakit.core.source.Source;

class AudioTrackLayerRender extends LayerRender<TrackLayer, AudioFrame, AudioRootLayerRender> {

    public AudioTrackLayerRender(RootLayer mRootLayer, TrackLayer mLayer, AudioRootLayerRender mRootLayerRender) {
        super(mRootLayer, mLayer, mRootLayerRender);
    }

    @Override
    protected AudioFrame onRenderFrame(int timeMs) {
        if(!mLayer.isAudioTrackEnable()){
            return null;
        }

        int sourceDurationMs = mLayer.getSourceDurationMs();
        // Time equal to the source duration is still rendered; only later times return null.
        if ((!mLayer.isRepeat()) && timeMs > sourceDurationMs) {
            return null;
        }

        AudioSourceDecoder audioSourceDecoder = getAudioSourceDecoder(mLayer.getSource());
        return renderTrackFrame(timeMs, audioSourceDecoder);
    }

    AudioSourceDecoder getAudioSourceDecoder(Source source) {
        // The cached decoder for this source, if any track has already created one.
        AudioSourceDecoder audioSourceDecoder = (AudioSourceDecoder) mRootLayerRender.getParam(source);
        if (audioSourceDecoder != null) {
            return audioSourceDecoder;
        }

        if (source instanceof AudioSource) {
            AudioSource mediaSource = (AudioSource) source;
            if (mediaSource.hasAudio()) {
                audioSourceDecoder = new AudioSourceDecoder(mediaSource, mRootLayerRender.getAudioResampleConfig());
                audioSourceDecoder.prepare();
                mRootLayerRender.putParam(source, audioSourceDecoder);
            }
        }
        return audioSourceDecoder;
    }

    /**
     * 渲染音频轨道层
     *
     * @param timeMs 绘制时间偏移
     */
    private AudioFrame renderTrackFrame(final int timeMs, AudioSourceDecoder frameDecoder) {
        if (null == frameDecoder || !frameDecoder.isAvailable()) {
            return null;
        }

        int sourceDurationMs = mLayer.getSourceDurationMs();
        int offsetTimeMs = 0;
        // Repeating track: source duration 4000, timeMs 9500 and source start 200 give 1500 + 200
        // = 1700. If the duration is 0 or less, the offset stays 0 and the source start is not
        // added.
        if (mLayer.isRepeat()) {
            if (sourceDurationMs > 0) {
                offsetTimeMs = timeMs % sourceDurationMs + mLayer.getSourceStartTimeMs();
            }
        } else {
            // Non-repeating track: the local time is shifted by the source start, e.g. 800 + 200 =
            // 1000.
            offsetTimeMs = timeMs + mLayer.getSourceStartTimeMs();
        }
        frameDecoder.seekFrame(offsetTimeMs);

        return frameDecoder.renderFrame();
    }

    @Override
    protected void onRelease() {
        // Releasing also removes the shared decoder from the param map, so the next lookup for
        // this source by any track creates a new one.
        AudioSourceDecoder audioSourceDecoder = getAudioSourceDecoder(mLayer.getSource());
        if (audioSourceDecoder != null) {
            audioSourceDecoder.release();
            mRootLayerRender.removeParam(mLayer.getSource());
        }
    }
}
