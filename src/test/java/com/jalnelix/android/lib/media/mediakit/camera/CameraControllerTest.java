/*
 * Drives CameraController the way the record screen does, using Robolectric's camera manager with
 * two cameras and SegmentRecordTest's codec, frame, muxer and microphone shadows. The single test
 * opens the preview, toggles the torch and switches camera. It then sets aspect 1, measures the
 * preview layout and records two segments at different speeds. Finally it deletes one segment and
 * asks for a save that is expected to fail. Each segment goes through recordOneSecond, which feeds
 * frames in place of the preview's render thread and pauses once the microphone is drained and
 * progress was seen.
 */
package com.jalnelix.android.lib.media.mediakit.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.SegmentRecordTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The record screen's calls on CameraController, with the device of CameraOpenTest (cameras) and
 * SegmentRecordTest (codecs, microphone, muxer); the test hands the frames on as the preview's
 * render thread does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SegmentRecordTest.SurfaceInputCodec.class, SegmentRecordTest.PresentedFrames.class,
        SegmentRecordTest.CountingMuxer.class, SegmentRecordTest.Microphone.class})
public class CameraControllerTest {
    // Filled by the record callback and read by the polling loops. It is cleared at the start of
    // each segment.
    private final List<String> events = new CopyOnWriteArrayList<>();

    // Polls up to 4000 times at 10 ms, about 40 s, idling the main looper each round so posted
    // callbacks run. If the condition still does not hold afterwards, the test fails.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void recordOneSecond(CameraController controller, float speed) throws InterruptedException {
        // Resetting the microphone's count gives the segment a fresh run of good reads before the
        // shadow starts returning errors.
        SegmentRecordTest.Microphone.readCount.set(0);
        events.clear();
        controller.setRecordSpeed(speed);
        controller.startRecording();
        // Sends 31 frames on texture 5, 33 333 334 ns apart from a 1 s base, which spans about one
        // second of camera time. Idling after each frame lets main-looper work keep pace.
        for (int frame = 0; frame <= 30; frame++) {
            controller.onFrameRendered(5, 1_000_000_000L + frame * 33_333_334L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pausing only after every microphone read and one progress callback keeps each segment's
        // sound at its full length.
        await(() -> SegmentRecordTest.Microphone.readCount.get() >= SegmentRecordTest.Microphone.reads
                && events.contains("progress"));
        controller.pauseRecording();
    }

    @Test
    public void recordScreenPreviewsSwitchesLightsAndRecordsSegments() throws Exception {
        SegmentRecordTest.prepareDevice();
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The back camera is added with true and the front camera with false in the third
        // argument. The flash assertions below check that flashSupported follows the active
        // camera.
        shadowOf(manager).addCamera("0", CameraOpenTest.camera2(CameraCharacteristics.LENS_FACING_BACK, 90, true,
                new int[][]{{1280, 720}}));
        shadowOf(manager).addCamera("1", CameraOpenTest.camera2(CameraCharacteristics.LENS_FACING_FRONT, 270, false,
                new int[][]{{1280, 720}}));
        CameraConfig config = CameraConfig.create();
        CameraController controller = CameraController.getInstance(true);
        controller.setRecordListener(new CameraController.RecordCallback() {
            public void onRecordStart() { events.add("start"); }
            public void onRecordFail(Exception e) { events.add("fail " + e); }
            public void onProgress(long duration) { events.add("progress"); }
            public void onGenerateProgress(float progress) { }
            public void onGenerateFail(Exception e) { events.add("generate fail"); }
            public void onGenerateComplete(String path, long ms) { }
        });
        CameraPreviewLayout layout = controller.getPreviewLayout();
        controller.startPreview();
        controller.resumePreview();
        // The preview counts as up once the camera object holds a capture session; both fields are
        // read by reflection.
        Object camera = ReflectionHelpers.getField(controller, "cameraDevice");
        await(() -> ReflectionHelpers.getField(camera, "captureSession") != null);
        assertTrue(config.flashSupported);
        controller.toggleTorch();
        assertTrue(config.torchOn);
        // the front camera has no flash: the torch flag is cleared
        controller.switchCamera();
        assertFalse(config.flashSupported);
        assertFalse(config.torchOn);

        config.setAspectRatio(1);
        controller.setAspectRatioMode(1);
        layout.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // With aspect 1 and the layout measured at 720x1600, the preview's inner child is 960
        // tall, which is 720 × 4 / 3.
        assertEquals(960, ((ViewGroup) layout.getChildAt(0)).getChildAt(0).getMeasuredHeight());
        // the recording is as wide as the preview's short side, at the chosen aspect
        Object recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "recordingSession"), "recorder");
        assertEquals(720, (int) ReflectionHelpers.getField(recorder, "width"));
        assertEquals(960, (int) ReflectionHelpers.getField(recorder, "height"));

        recordOneSecond(controller, 2f);
        assertEquals("start", events.get(0));
        // At speed 2 the second of camera time records as about 500 ms, and at speed 1 as about
        // 1000 ms. That gives the 1500 ms total below, and deleting the last segment leaves about
        // 500 ms.
        recordOneSecond(controller, 1f);
        assertEquals(2, controller.getSegmentCount());
        assertEquals(1500, controller.getRecordedDuration(), 150);
        controller.deleteLastSegment();
        assertEquals(1, controller.getSegmentCount());
        assertEquals(500, controller.getRecordedDuration(), 100);
        // the device's extractor knows no segment here, so the join fails (MediaCombinerTest joins)
        controller.saveRecording();
        // The failed join is reported through onGenerateFail, and the test waits for it before
        // destroying the controller.
        await(() -> events.contains("generate fail"));
        controller.destroy();
    }
}
