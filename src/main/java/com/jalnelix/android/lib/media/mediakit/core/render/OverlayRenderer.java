/*
 * Builds each audio output frame by walking the timeline tree. For every clip in range it pulls
 * one audio frame from a cached OverlayNode and feeds it, with the clip's volume, into one
 * AudioMixer, which then writes into the destination frame. Unlike the video side, every in-range
 * child of a track is mixed and no transitions are applied. onStop releases the cached nodes and
 * any AnimationFrameSource still found among the tags.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import com.jalnelix.android.lib.media.mediakit.core.frame.AnimationFrameSource;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioFrame;
import com.jalnelix.android.lib.media.mediakit.core.frame.AudioMixer;
import com.jalnelix.android.lib.media.mediakit.core.pipeline.AudioSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * 覆盖图层(音频轨道)渲染器
 */
public class OverlayRenderer extends Clip<AudioFrame> {

    /**
     * 音频片段节点缓存
     */
    private final Map<MediaItem, OverlayNode> overlayNodes = new HashMap<>();
    /**
     * Mixes the audio of every clip on the timeline into one frame. Each clip is mixed with its
     * volume, then the result is written to dst at this spec's sample rate.
     */
    private final AudioSpec audioSpec;
    /**
     * 混合器
     */
    private final AudioMixer audioMixer;

    /**
     * 构造函数
     *
     * @param timeline 时间轴数据
     * @param audioSpec 音频转码等
     */
    public OverlayRenderer(Timeline timeline, AudioSpec audioSpec) {
        super(timeline);
        this.audioSpec = audioSpec;
        this.audioMixer = new AudioMixer();
    }

    @Override
    protected void renderFrame(int frame, AudioFrame dst) {
        // Positions are made relative to the timeline's own getIndex before the tree walk. Mixing
        // into dst happens only after every clip has been added.
        renderItem(frame - timeline.getIndex(), timeline);
        audioMixer.mix(dst, audioSpec.getSampleRate());
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (OverlayNode node : overlayNodes.values()) {
            node.release();
        }
        for (Object tag : getTags().values()) {
            if (tag instanceof AnimationFrameSource) {
                ((AnimationFrameSource)tag).release();
            }
        }
    }

    private void renderItem(int frame, MediaItem item) {
        // An item covers relative frames 0 through getPosition, inclusive.
        if (frame < 0 || frame > item.getPosition()) {
            // 不在图层时间范围内
            return;
        }
        if (item instanceof Track) {
            // 嵌套轨道
            renderTrack(frame, (Track)item);
        } else if (item instanceof TimelineClip) {
            TimelineClip clip = (TimelineClip)item;
            OverlayNode renderer = getOverlayNode(clip);
            if (renderer != null) {
                // 获取渲染帧对象
                AudioFrame clipFrame = (AudioFrame) renderer.getFrame(frame);
                audioMixer.mix(clip.getVolume(), clipFrame);
            }
        }
    }

    private void renderTrack(int frame, Track track) {
        int itemCount = track.getItemCount();
        if (itemCount == 0) {
            return;
        }
        for (int i = 0; i < itemCount; ++i) {
            MediaItem item = track.getItem(i);
            if (item == null) {
                continue;
            }
            // Each child gets the position relative to its own start. For example, a child with
            // getIndex 30 is asked for frame 15 when the track is at frame 45.
            renderItem(frame - item.getIndex(), item);
        }
    }

    /**
     * One node per clip is cached and reused across frames. Any other item yields null and nothing
     * is stored.
     */
    private OverlayNode getOverlayNode(MediaItem item) {
        OverlayNode renderer = overlayNodes.get(item);
        if (renderer != null) {
            return renderer;
        }
        if (item instanceof TimelineClip) {
            renderer = new OverlayNode(timeline, (TimelineClip)item, this);
            overlayNodes.put(item, renderer);
        }
        return renderer;
    }

    @Override
    public int getFrameInterval() {
        return audioSpec.getFrameInterval();
    }

    public AudioSpec getAudioSpec() {
        return audioSpec;
    }
}
