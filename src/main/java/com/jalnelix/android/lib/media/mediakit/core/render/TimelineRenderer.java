/*
 * Evaluates a timeline tree at one time into per-item NodeState records of transform, label,
 * effects, drawables and their local start times and durations. seekTo walks down from the root;
 * each item works in time minus its getIndex, the same offset a track subtracts before visiting
 * its children, and getPosition serves as its length. Per item, keyframe styles from the previous
 * seek return to a pool, the base transform and label are reset, active effect tracks are
 * evaluated, children are visited, and a playlist then maps matching metadata onto its first
 * matching item. The pool and scratch objects are reused across the whole walk.
 */
package com.jalnelix.android.lib.media.mediakit.core.render;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class TimelineRenderer {

    private final Map<MediaItem, NodeState> nodeStates = new HashMap<>();

    private final Timeline rootNode;
    /**
     * Scratch target for transform interpolation; the result is then copied into the item's own
     * state transform.
     */
    private final TransformKeyframe transform = new TransformKeyframe();
    /**
     * KeyframeStyle instances reclaimed from drawables at the start of each item update and handed
     * out again by poll, which avoids new allocations once enough exist.
     */
    private final LinkedList<KeyframeStyle> pool = new LinkedList<>();
    private final TransformAnimator defaultUpdater = new TransformAnimator();
    private final KeyframeStyleInterpolator itemUpdater = new KeyframeStyleInterpolator();
    private final List<MediaItem> activeNodes = new ArrayList<>();
    private final List<MediaPlaylist.Metadata> activeEntries = new ArrayList<>();
    /**
     * One transition label shared by every playlist; updateSegments rewrites it and installs it as
     * the first matching item's label.
     */
    private final BlendParams textProps = new BlendParams();
    private boolean released;

    public TimelineRenderer(Timeline rootNode) {
        this.rootNode = rootNode;
    }

    public void seekTo(int time) {
        updateNode(time, rootNode);
    }

    private void updateNode(int time, MediaItem node) {
        NodeState state = getState(node);
        // Each KeyframeStyle left from the previous seek goes back to the pool before the lists
        // are cleared; label and transform need no clearing because the next two calls overwrite
        // them.
        for (Style each : state.drawables) {
            if (each instanceof KeyframeStyle) {
                pool.add((KeyframeStyle) each);
            }
        }
        state.drawables.clear();
        state.effects.clear();

        final int relativeTime = time - node.getIndex();
        applyNodeTransform(relativeTime, node, state);
        applyNodeFrame(relativeTime, node, state);

        for (int i = 0; i < node.getEffectCount(); i++) {
            AnimationTrack track = node.getEffect(i);
            int startTime = track.getFrameOffset();
            // An end of -1 falls back to the item's length, and a negative span counts as 0.
            // Example: offset 30, end -1 and length 100 give 70 frames.
            int endTime = track.getEndTime() != -1 ? track.getEndTime() : node.getPosition();
            int keyframeDuration = Math.max(endTime - startTime, 0);
            track.setFrameCount(keyframeDuration);

            // Both ends are inclusive: in that example the track is active for relative times 30
            // through 100, and relative time 50 gives keyframeTime 20.
            if (relativeTime < startTime || relativeTime > endTime) {
                continue;
            }

            int keyframeTime = relativeTime - startTime;
            int duration = track.getFrameCount();
            Style current = track.getTarget();
            track.getPrevious();
            if (current == null) {
                continue;
            }

            if (current instanceof TransformKeyframe) {
                TransformKeyframe transform = state.transform;
                KeyframeInterpolator interpolator = track.getUpdater();
                interpolator = interpolator != null ? interpolator : defaultUpdater;
                // The interpolator receives the item-relative time, not keyframeTime. Because
                // every field is copied into the state transform, a later active transform track
                // replaces an earlier one.
                interpolator.interpolate(relativeTime, track, this.transform);

                copyTransform(transform, this.transform);
                state.setStartTime(transform, keyframeTime);
                state.setDuration(transform, duration);

                // A value of -1 means unset. Scale type and mirror type then fall back to the
                // node's own scale type and mirror type.
                if (transform.getScaleType() == -1) {
                    transform.setScaleType(node.getScaleType());
                }

                if (transform.getMirrorType() == -1) {
                    transform.setMirrorType(node.getMirrorType());
                }

            } else if (current instanceof BlendParams) {
                // Blend params replace the label, so the last active one wins; effects below
                // accumulate instead.
                state.label = (BlendParams) current;
                state.setStartTime(current, keyframeTime);
                state.setDuration(current, duration);

            } else if (current instanceof Effect) {
                state.effects.add((Effect) current);
                state.setStartTime(current, keyframeTime);
                state.setDuration(current, duration);

            } else if (current instanceof KeyframeStyle) {
                // Interpolated values land in a pooled KeyframeStyle rather than in current, and
                // the pool takes that instance back on the next seek.
                KeyframeStyle tmp = pool.poll();
                tmp = tmp != null ? tmp : new KeyframeStyle();

                KeyframeInterpolator interpolator = track.getUpdater();
                interpolator = interpolator != null ? interpolator : itemUpdater;
                interpolator.interpolate(relativeTime, track, tmp);
                state.drawables.add(tmp);

                state.setStartTime(tmp, keyframeTime);
                state.setDuration(tmp, duration);

            } else {
                state.drawables.add(current);
                state.setStartTime(current, keyframeTime);
                state.setDuration(current, duration);
            }
        }

        if (node instanceof Track) {
            Track track = (Track) node;
            for (int i = 0, count = track.getItemCount(); i < count; i++) {
                MediaItem item = track.getItem(i);
                // Example: time 500, track index 100 and item index 50 give the item relative time
                // 350.
                updateNode(time - track.getIndex(), item);
            }

            if (track instanceof MediaPlaylist) {
                // Runs after the children, so the placeholder and label written here aren't wiped
                // when each child clears and resets its own state.
                updateSegments(time - track.getIndex(), (MediaPlaylist) track);
            }
        }
    }

    /**
     * Picks metadata entries whose [startTime, endTime] window holds the time and whose start lies
     * within an item's [index, index+position]. One matching item gets the placeholder. Two or
     * more items get a transition label built from the first item's label and the last entry.
     */
    private void updateSegments(int relativeTime, MediaPlaylist playlist) {
        activeNodes.clear();
        activeEntries.clear();

        for (int i = 0, size = playlist.getItemCount(); i < size; i++) {
            MediaItem prevNode = playlist.getItem(i);

            for (MediaPlaylist.Metadata entry : playlist.metadataList) {
                int prevStartTime = entry.getStartTime();
                int prevEndTime = entry.getEndTime();

                int startTime = prevNode.getIndex();
                int endTime = prevNode.getIndex() + prevNode.getPosition();
                // Only entries whose range holds the time, ends included, pass.
                if (prevStartTime > relativeTime || relativeTime > prevEndTime) {
                    continue;
                }

                // Example: an item at index 100 with length 50 has window 100..150; at time 180
                // entry 120..200 matches, but entry 90..200 doesn't, because its start lies
                // outside the window.
                if (startTime > prevStartTime || prevStartTime > endTime) {
                    continue;
                }

                // contains keeps each item and entry once, in order of first match across items.
                if (!activeNodes.contains(prevNode)) {
                    activeNodes.add(prevNode);
                }

                if (!activeEntries.contains(entry)) {
                    activeEntries.add(entry);
                }
            }
        }

        if (activeEntries.size() < 1 || activeNodes.size() < 1) {
            activeNodes.clear();
            activeEntries.clear();
            return;
        }

        // The last collected entry supplies the new text, and the first matching item in playlist
        // order receives it.
        MediaPlaylist.Metadata newLabel = activeEntries.get(activeEntries.size() - 1);
        MediaItem footerCue = activeNodes.get(0);
        NodeState cueState = getState(footerCue);
        if (activeNodes.size() == 1) {
            Style placeholder = cueState.placeholder;
            // A non-empty title becomes the remote image, otherwise album becomes the local image;
            // artist and genre feed the video fields the same way.
            if (!TextUtils.isEmpty(newLabel.getTitle())) {
                placeholder.setRemoteImage(newLabel.getTitle());
            } else {
                placeholder.setLocalImage(newLabel.getAlbum());
            }

            if (!TextUtils.isEmpty(newLabel.getArtist())) {
                placeholder.setRemoteVideo(newLabel.getArtist());
            } else {
                placeholder.setLocalVideo(newLabel.getGenre());
            }

            cueState.drawables.add(placeholder);
            // Times are measured from the entry's start. The duration is endTime minus startTime.
            cueState.setStartTime(placeholder, relativeTime - newLabel.getStartTime());
            cueState.setDuration(placeholder, newLabel.getEndTime() - newLabel.getStartTime());
        }

        if (activeNodes.size() >= 2) {
            textProps.setEnabled(true);

            // cueState.label was already set during this seek's update of that item, from its
            // blend params or an active blend track.
            BlendParams oldLabel = cueState.label;
            if (!TextUtils.isEmpty(oldLabel.getRemoteImage())) {
                textProps.setRemoteImage(oldLabel.getRemoteImage());
            } else {
                textProps.setLocalImage(oldLabel.getLocalImage());
            }

            if (!TextUtils.isEmpty(oldLabel.getRemoteVideo())) {
                textProps.setRemoteVideo(oldLabel.getRemoteVideo());
            } else {
                textProps.setLocalVideo(oldLabel.getLocalVideo());
            }

            // The old label's image and video values carry over, while the new entry's title or
            // album and artist or genre go to the path fields.
            if (!TextUtils.isEmpty(newLabel.getTitle())) {
                textProps.setAssetPath(newLabel.getTitle());
            } else {
                textProps.setFilePath(newLabel.getAlbum());
            }

            if (!TextUtils.isEmpty(newLabel.getArtist())) {
                textProps.setResourcePath(newLabel.getArtist());
            } else {
                textProps.setUrl(newLabel.getGenre());
            }

            cueState.label = textProps;
            cueState.setStartTime(textProps, relativeTime - newLabel.getStartTime());
            cueState.setDuration(textProps, newLabel.getEndTime() - newLabel.getStartTime());
        }

        activeNodes.clear();
        activeEntries.clear();
    }

    /**
     * Copies every field, so source values, including a -1 scale or mirror type, fully replace the
     * target's.
     */
    private void copyTransform(TransformKeyframe target, TransformKeyframe source) {
                target.setParentOffsetX(source.getParentOffsetX());
        target.setParentOffsetY(source.getParentOffsetY());
        target.setParentOffsetZ(source.getParentOffsetZ());
        target.setScaleX(source.getScaleX());
        target.setScaleY(source.getScaleY());
        target.setScaleZ(source.getScaleZ());
        target.setRotateX(source.getRotateX());
        target.setRotateY(source.getRotateY());
        target.setRotateZ(source.getRotateZ());
        target.setScaleType(source.getScaleType());
        target.setMirrorType(source.getMirrorType());
    }

    private void applyNodeTransform(int relativeTime, MediaItem node, NodeState state) {
        TransformKeyframe transform = state.transform;
        // The node's transform is passed as both ends of the blend, which rebuilds state.transform
        // from it before any transform track applies.
        defaultUpdater.blend(0, node.transform, node.transform, transform);
        state.setStartTime(transform, relativeTime);
        state.setDuration(transform, node.getPosition());
    }

    private void applyNodeFrame(int relativeTime, MediaItem node, NodeState state) {
        // The label starts as the item's own blend params on each seek; tracks and updateSegments
        // may replace it afterwards.
        state.label = node.blendParams;
        state.setStartTime(state.label, relativeTime);
        state.setDuration(state.label, node.getPosition());
    }

    public NodeState getState(MediaItem node) {
        // A null item maps to null; any other item gets one state, created on first request and
        // returned after that.
        if (node == null) {
            return null;
        }

        NodeState state = nodeStates.get(node);
        if (state != null) {
            return state;
        }

        state = new NodeState(node);
        nodeStates.put(node, state);
        return state;
    }

    public void release() {
        // Later calls return at once; only nodeStates is cleared, and the pool keeps its
        // instances.
        if (released) {
            return;
        }

        released = true;
        nodeStates.clear();
    }

    /**
     * Per-item result of the latest seek that reached the item. startTimes and durations are keyed
     * by style, and a style with no entry reads 0 from both getters.
     */
    static class NodeState {
        MediaItem node;
        List<Style> drawables = new ArrayList<>();
        BlendParams label;
        TransformKeyframe transform = new TransformKeyframe();
        List<Effect> effects = new ArrayList<>();
        Style placeholder = new Style();

        Map<Style, Integer> startTimes = new HashMap<>();
        Map<Style, Integer> durations = new HashMap<>();

        public NodeState(MediaItem node) {
            this.node = node;
        }

        public void setStartTime(Style object, int time) {
            startTimes.put(object, time);
        }

        public void setDuration(Style object, int duration) {
            durations.put(object, duration);
        }

        public int getStartTime(Style object) {
            Integer value = startTimes.get(object);
            return value == null ? 0 : value;
        }

        public int getDuration(Style object) {
            Integer value = durations.get(object);
            return value == null ? 0 : value;
        }
    }
}
