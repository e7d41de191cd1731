package com.fenvolin.lib.libxy.vd.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;

import com.fenvolin.lib.libxy.R;
import com.fenvolin.lib.libxy.XYLibrary;
import com.jalnelix.android.lib.media.mediakit.camera.CameraController;
import com.jalnelix.android.lib.media.mediakit.camera.CameraOpenTest;
import com.jalnelix.android.lib.media.mediakit.camera.recorder.SegmentRecordTest;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The recorder as the program opens it, on the camera device of the toolkit's tests (a back camera
 * with flash, a front one without; the test hands the preview's frames on as its render thread
 * does): a clip recorded to the minimum length is committed on the progress bar when it is paused,
 * confirm is enabled, the torch, delete-last and the switch to the front camera work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SegmentRecordTest.SurfaceInputCodec.class, SegmentRecordTest.PresentedFrames.class,
        SegmentRecordTest.CountingMuxer.class, SegmentRecordTest.Microphone.class})
public class VideoRecordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SegmentRecordTest.prepareDevice();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", CameraOpenTest.camera2(CameraCharacteristics.LENS_FACING_BACK, 90, true,
                new int[][]{{1280, 720}}));
        shadowOf(manager).addCamera("1", CameraOpenTest.camera2(CameraCharacteristics.LENS_FACING_FRONT, 270, false,
                new int[][]{{1280, 720}}));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        XYLibrary.initialize(app);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aClipIsCommittedWhenPausedAndConfirmOpensAtTheMinimum() throws Exception {
        ActivityController<VideoRecordActivity> controller = Robolectric.buildActivity(VideoRecordActivity.class).setup();
        VideoRecordActivity page = controller.get();
        CameraController camera = CameraController.getInstance(true);
        Object device = ReflectionHelpers.getField(camera, "cameraDevice");
        await(() -> ReflectionHelpers.getField(device, "captureSession") != null);

        page.findViewById(R.id.btn_torch).performClick();
        assertTrue(com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig.getInstance().torchOn);
        ImageView torch = page.findViewById(R.id.btn_torch);
        assertEquals(R.drawable.xy_selector_torch_open, shadowOf(torch.getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.compose_record).performClick();
        for (int frame = 0; frame <= 75; frame++) {
            camera.onFrameRendered(5, 1_000_000_000L + frame * 33_333_334L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        await(() -> page.findViewById(R.id.view_confirm).isEnabled());
        page.findViewById(R.id.compose_record).performClick();
        List<?> clips = ReflectionHelpers.getField(page.findViewById(R.id.record_progress_view), "mClipInfoList");
        // the clip and its divider, as soon as it is paused
        assertEquals(2, clips.size());
        assertEquals(1, camera.getSegmentCount());

        // delete-last takes two taps: mark, then delete
        page.findViewById(R.id.view_backspace).performClick();
        page.findViewById(R.id.view_backspace).performClick();
        assertEquals(0, camera.getSegmentCount());
        assertEquals(0, clips.size());
        assertFalse(page.findViewById(R.id.view_confirm).isEnabled());

        // the front camera has no flash: the lit torch goes out and its button is disabled
        page.findViewById(R.id.view_switch_camera).performClick();
        assertFalse(com.jalnelix.android.lib.media.mediakit.camera.config.CameraConfig.getInstance().torchOn);
        assertFalse(torch.isEnabled());
        assertEquals(R.drawable.xy_ugc_torch_disable, shadowOf(torch.getDrawable()).getCreatedFromResId());
        // the camera is the toolkit's one instance: the page's destroy releases it
        controller.pause().stop().destroy();
    }
}
