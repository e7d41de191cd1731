package com.jalnelix.android.lib.media.mediakit.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.media.mediakit.core.source.VideoSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor's timeline: one clip of a video, a LUT filter track and a motion effect on the root
 * playlist, laid out by relayout and resolved per time by TimelineRenderer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clipLengthsLayOutAndEffectKeyframesInterpolate() throws Exception {
        VideoSource source = new VideoSource(TestMedia.video(folder.getRoot(), "clip.mp4", 900));
        assertTrue(source.isVideo());
        assertTrue(source.hasAudio());
        assertEquals(64, source.getWidth());
        assertEquals(900, source.getDuration());

        // as the editor builds it
        Timeline timeline = new Timeline(720, 720 * source.getHeight() / source.getWidth());
        TimelineClip clip = new TimelineClip(source);
        clip.setAudioEnabled(true);
        timeline.setDuration(0);
        timeline.getRoot().addItem(clip);
        timeline.setDuration(timeline.getDuration() + source.getDuration());
        assertEquals(540, timeline.getHeight());
        assertEquals(900, timeline.getDuration());

        timeline.relayout();
        assertEquals(900, clip.getPosition());
        assertEquals(900, timeline.getRoot().getPosition());
        assertEquals(900, timeline.getPosition());

        // a trim: the clip ends at 600 on its track
        clip.setTrackPosition(600);
        timeline.relayout();
        assertEquals(600, clip.getPosition());
        assertEquals(600, timeline.getPosition());

        // the filter chain and a motion effect from 100 to 300, its keyframe replacing another
        AnimationTrack<LayerParams> filter = new AnimationTrack<>();
        LayerParams lut = new LayerParams();
        lut.setName("/filters/qingleng");
        lut.setLevel(0.5f);
        filter.setTarget(lut);
        timeline.getRoot().addTrack(filter);
        AnimationTrack<Style> effect = new AnimationTrack<>();
        KeyframeStyle from = new KeyframeStyle();
        from.setScale(1f);
        from.setShader("void main() {}");
        KeyframeStyle to = new KeyframeStyle();
        to.setScale(0.5f);
        to.setShader("void main() { gl_FragColor = vec4(1.0); }");
        effect.setTarget(from);
        effect.setTarget(to);
        effect.setFrameOffset(100);
        effect.setEndTime(300);
        timeline.getRoot().addTrack(effect);
        assertEquals(2, timeline.getRoot().getTrackCount());
        assertSame(effect, timeline.getRoot().getTrack(1));
        assertSame(from, effect.getPrevious());

        TimelineRenderer renderer = new TimelineRenderer(timeline);
        renderer.seekTo(200);
        TimelineRenderer.NodeState state = renderer.getState(timeline.getRoot());
        assertEquals(2, state.drawables.size());
        assertSame(lut, state.drawables.get(0));
        KeyframeStyle halfway = (KeyframeStyle) state.drawables.get(1);
        // half of the 200 ms window: halfway from the new keyframe back to the one it replaced
        assertEquals(0.75f, halfway.getScale(), 1e-6);
        assertEquals(to.getShader(), halfway.getShader());
        assertEquals(100, state.getStartTime(halfway));
        assertEquals(200, state.getDuration(halfway));

        // outside its window the effect is not drawn; undo drops the last track
        renderer.seekTo(350);
        assertEquals(1, renderer.getState(timeline.getRoot()).drawables.size());
        timeline.getRoot().removeTrack(1);
        assertEquals(1, timeline.getRoot().getTrackCount());
    }
}
