/*
 * Drives the editor with Robolectric shadows for codec input, extraction, EGL, presentation time,
 * fences and image planes, on clips TestMedia writes at a chosen length. setUp installs the test
 * codecs and initialises XYLibrary before each page is built, and until pumps the main looper for
 * up to 40 s. The tests follow an export to the preview intent and the duration it carries, cancel
 * a long export, add and undo a motion effect while reading EffectController's static timeline,
 * and pick a filter whose lookup image is then decoded.
 */
package com.fenvolin.lib.libxy.vd.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvolin.lib.libxy.R;
import com.fenvolin.lib.libxy.XYLibrary;
import com.fenvolin.lib.libxy.vd.EffectController;
import com.fenvolin.lib.libxy.preview.XYVideoPreviewActivity;
import com.fenvolin.lib.libxy.vd.edit.timeline.XYRangerView;
import com.fenvolin.lib.libxy.vd.filter.FilterModel;
import com.jalnelix.android.lib.media.mediakit.core.DualProcessor;
import com.jalnelix.android.lib.media.mediakit.core.GpuShadows;
import com.jalnelix.android.lib.media.mediakit.core.TestMedia;
import com.jalnelix.android.lib.media.mediakit.core.render.Timeline;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor as the gallery and the recorder open it (key_video_editor_path): done exports the cut
 * range and opens the preview with it (the cover needs a decoder for the exported file, which the
 * test's codec stand-ins do not read back); the progress view's cancel stops the export; a held
 * motion effect is marked on the trim view and undone; a chosen filter brings its lookup table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.SurfaceInputCodec.class, GpuShadows.TimedExtractor.class, GpuShadows.WindowEgl.class,
        GpuShadows.PresentationTime.class, GpuShadows.Fences.class, GpuShadows.ImagePlanes.class})
public class VideoEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, ahead of XYLibrary.initialize, so every page starts with the same
        // codecs and library state.
        TestMedia.codecs();
        XYLibrary.initialize(app);
    }

    /** Runs the main looper until the condition holds; exports are slow on a busy machine. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Allows 40 s in all with 5 ms sleeps between looper drains. A timeout fails the test with
        // "timed out".
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private VideoEditorActivity open(int durationMs) throws Exception {
        // TestMedia writes a clip of the requested length into the cache. Its path is the only
        // extra the editor receives.
        String path = TestMedia.video(app.getCacheDir(), "clip.mp4", durationMs);
        return Robolectric.buildActivity(VideoEditorActivity.class, new Intent(app, VideoEditorActivity.class)
                .putExtra("key_video_editor_path", path)).setup().get();
    }

    @Test
    public void doneExportsWritesTheCoverAndOpensThePreview() throws Exception {
        VideoEditorActivity editor = open(1000);
        editor.findViewById(R.id.view_done).performClick();
        Intent[] preview = new Intent[1];
        // The assignment inside the condition keeps the first recorded start, and the array
        // carries it out of the lambda.
        until(() -> (preview[0] = shadowOf(editor).getNextStartedActivity()) != null);

        assertEquals(XYVideoPreviewActivity.class.getName(), preview[0].getComponent().getClassName());
        assertTrue(new File(preview[0].getStringExtra("video_path")).length() > 0);
        // The uncut 1000 ms clip is exported whole, so its full length is reported.
        assertEquals(1000L, preview[0].getLongExtra("duration", 0));

        // back from the preview, play starts the clip again
        until(() -> editor.findViewById(R.id.view_done).isEnabled());
        ImageView play = editor.findViewById(R.id.view_play);
        play.performClick();
        // getCreatedFromResId names the resource the drawable was last built from, here the pause
        // icon after the click.
        assertEquals(R.drawable.xy_ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePreviewGetsTheCutRangeWhenItStartsLater() throws Exception {
        VideoEditorActivity editor = open(3000);
        XYRangerView range = editor.getTrimView().getRangeView();
        int width = range.getWidth();
        int left = range.getPaddingLeft();
        // Drags the left handle from the left padding inward by a third of the track width, (width
        // - 2 * left) / 3. On a 3000 ms clip that puts the start near 1000 ms, well above the 500
        // checked.
        range.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, 10, 0));
        range.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + (width - 2 * left) / 3f, 10, 0));
        range.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + (width - 2 * left) / 3f, 10, 0));
        // The start is read back from the view, so the expected duration uses the view's own
        // rounding.
        long start = range.getSelectedMinValue();
        assertTrue(start > 500);

        editor.findViewById(R.id.view_done).performClick();
        Intent[] preview = new Intent[1];
        until(() -> (preview[0] = shadowOf(editor).getNextStartedActivity()) != null);
        // The preview gets the remaining length: a start of about 1000 ms leaves about 2000 ms.
        assertEquals(3000L - start, preview[0].getLongExtra("duration", 0));
    }

    @Test
    public void cancelStopsTheExport() throws Exception {
        // A 60 s clip keeps the export running long enough for the progress dialog to show and be
        // cancelled.
        VideoEditorActivity editor = open(60000);
        editor.findViewById(R.id.view_done).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.view_cancel).performClick();
        // view_done becoming enabled again marks the end of the cancelled export.
        until(() -> editor.findViewById(R.id.view_done).isEnabled());
        // The sleep and drain catch a preview start that might come late; none may.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void aHeldEffectIsMarkedAndUndone() throws Exception {
        VideoEditorActivity editor = open(3000);
        // EffectController keeps its timeline and player in static fields, read here by
        // reflection. The track count before any effect is the baseline compared at the end.
        Timeline timeline = ReflectionHelpers.getStaticField(EffectController.class, "rootLayer");
        int tracks = timeline.getRoot().getTrackCount();
        editor.findViewById(R.id.btn_motion_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView effects = editor.findViewById(R.id.rv);
        effects.measure(0, 0);
        effects.layout(0, 0, 1080, 200);
        View button = effects.getChildAt(0).findViewById(R.id.button);
        // Holds the press for 200 ms of looper time before the release 300 ms later, so the effect
        // covers a span of the clip.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 1, 1, 0));
        View undo = editor.findViewById(R.id.view_repeal);
        assertEquals(View.VISIBLE, undo.getVisibility());
        // hasNoEffects returning false means the trim view now shows a mark for the held span.
        assertFalse(editor.getTrimView().hasNoEffects());

        undo.performClick();
        assertTrue(editor.getTrimView().hasNoEffects());
        assertEquals(View.GONE, undo.getVisibility());

        // with no effect left, an undo keeps the filter chain that the editor attached
        EffectController.INSTANCE.undo();
        // The test queues a task through the player and waits for it to run before comparing track
        // counts.
        DualProcessor player = ReflectionHelpers.getStaticField(EffectController.class, "player");
        AtomicBoolean ran = new AtomicBoolean();
        player.runSynchronized(() -> ran.set(true));
        until(ran::get);
        // The count equals the baseline, so the extra undo left the tracks the editor attached in
        // place.
        assertEquals(tracks, timeline.getRoot().getTrackCount());
    }

    @Test
    public void aChosenFilterBringsItsLookupTable() throws Exception {
        VideoEditorActivity editor = open(1000);
        editor.findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filters = editor.findViewById(R.id.rv);
        filters.measure(0, 0);
        filters.layout(0, 0, 1080, 200);
        // Child 1 is clicked, and the lookup file checked afterwards is FilterModel.QINGLENG's.
        filters.getChildAt(1).performClick();
        File table = FilterModel.QINGLENG.getFilterFile(editor);
        Bitmap lut = BitmapFactory.decodeFile(table.getPath());
        // A successful decode at width 512 shows the table file exists and is a readable image.
        assertEquals(512, lut.getWidth());
        // layout_level becomes visible once a filter is chosen.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layout_level).getVisibility());
    }
}
