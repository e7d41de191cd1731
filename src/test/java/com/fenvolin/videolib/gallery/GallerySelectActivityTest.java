/*
 * Opens GallerySelectActivity over VideoMediaStore rows and ShadowMediaExtractor tracks. list lays
 * out its RecyclerView until all three videos are bound, then picks them in order: one refused,
 * one sent to the editor, one previewed, with the preview's result passed back. VideoAdapter's
 * insert notification and the long-press info page are checked on their own. VHelper holds static
 * state set here: VIDEO_SCOPE is set by opening the gallery, and VIDEO_INFO_DEBUG is reset after
 * each test.
 */
package com.fenvolin.videolib.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;
import com.fenvolin.videolib.R;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.preview.VideoPreviewActivity;
import com.fenvolin.util.VideoMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The older gallery as the host opens it (scope, minRecordTime, maxRecordTime): the device's mp4s
 * (MediaStore, here a provider that binds its arguments as SQLite does), each pick probed through
 * the platform's extractor; one outside the limits is refused with its message, an H.264 one goes
 * to the preview, another codec to the editor, and the preview's RESULT_OK comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class GallerySelectActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        VideoMediaStore.install();
        video(1, 5000, "video/avc");
        video(2, 1000, "video/avc");
        video(3, 8000, "video/hevc");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Clears the static flag set by the info-page test, so later tests open the gallery
        // without it.
        VHelper.VIDEO_INFO_DEBUG = false;
    }

    /**
     * Writes four bytes ending in the id, registers the file with the store, and gives the
     * extractor a video track (duration in microseconds, so 5000 ms gives 5,000,000) and a 44100
     * Hz stereo audio track.
     */
    private void video(int id, long durationMs, String codec) throws Exception {
        File file = new File(app.getCacheDir(), "v" + id + ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3, (byte) id});
        VideoMediaStore.add(id, file, durationMs, "a");
        MediaFormat video = MediaFormat.createVideoFormat(codec, 640, 360);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[16]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), audio, new byte[16]);
    }

    /**
     * Polls every 10 ms for up to 40 seconds, idling the main looper so that loading posted by the
     * gallery can finish.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView list(Activity page) throws InterruptedException {
        RecyclerView recycler = page.findViewById(R.id.recycler);
        // Nothing lays the list out in this test, so each poll measures and lays it out at
        // 1080x1920 until it holds three children.
        until(() -> {
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1080, 1920);
            return recycler.getChildCount() == 3;
        });
        return recycler;
    }

    private GallerySelectActivity open() {
        // The limits are passed as strings in seconds. The preview later receives them as 2000 and
        // 10000 ms.
        Intent intent = new Intent(app, GallerySelectActivity.class).putExtra("scope", "material")
                .putExtra("minRecordTime", "2").putExtra("maxRecordTime", "10");
        return Robolectric.buildActivity(GallerySelectActivity.class, intent).setup().get();
    }

    @Test
    public void aPickIsProbedCheckedAndPreviewedAndItsResultComesBack() throws Exception {
        GallerySelectActivity gallery = open();
        RecyclerView videos = list(gallery);
        assertEquals("material", VHelper.VIDEO_SCOPE);

        // The remaining row, the 1 s video, is shorter than the 2 s minimum, so a toast is shown
        // and no activity starts.
        videos.getChildAt(1).performClick();
        assertEquals("视频过小，暂不支持", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The hevc video is not H.264, so it goes to the editor with is_transform set.
        videos.getChildAt(2).performClick();
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("is_transform", false));
        assertTrue(edit.getStringExtra("key_video_editor_path").endsWith("v3.mp4"));

        // The 5 s avc video is within the limits and goes to the preview with the limits in ms,
        // for example "2" gives 2000.
        videos.getChildAt(0).performClick();
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("video_path").endsWith("v1.mp4"));
        assertEquals("gallery_select", preview.getStringExtra("video_from"));
        assertEquals(2000, preview.getIntExtra("min_duration", 0));
        assertEquals(10000, preview.getIntExtra("max_duration", 0));
        assertFalse(preview.getBooleanExtra("is_transform", true));

        Intent uploaded = new Intent(VHelper.UPLOAD_ACTION).putExtra("data", "{\"vid\":\"v1\"}");
        // Simulates the preview returning RESULT_OK with the upload data. The gallery then
        // finishes and passes the same data on.
        shadowOf(gallery).receiveResult(preview, Activity.RESULT_OK, uploaded);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals("{\"vid\":\"v1\"}", shadowOf(gallery).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void addedVideosAreNotifiedAsInserted() {
        VideoAdapter adapter = new VideoAdapter(app);
        int[] inserted = new int[2];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });
        // Setting one item and then adding two must notify an insert of 2 items starting at
        // position 1.
        adapter.setNewDatas(java.util.Collections.singletonList(new com.fenvolin.lib.libxy.gallery.Video()));
        adapter.addDatas(java.util.Arrays.asList(new com.fenvolin.lib.libxy.gallery.Video(), new com.fenvolin.lib.libxy.gallery.Video()));
        assertEquals(3, adapter.getItemCount());
        assertArrayEquals(new int[]{1, 2}, inserted);
    }

    @Test
    public void theInfoPageShowsTheProbedAudioAndVideo() throws Exception {
        // Only with this flag set does a long click open the info page.
        VHelper.VIDEO_INFO_DEBUG = true;
        GallerySelectActivity gallery = open();
        list(gallery).getChildAt(0).performLongClick();
        Intent info = shadowOf(gallery).getNextStartedActivity();
        VideoInfoActivity page = Robolectric.buildActivity(VideoInfoActivity.class, info).setup().get();
        assertEquals("编解码器: avc", ((TextView) page.findViewById(R.id.video_codec_name)).getText().toString());
        assertEquals("宽: 640", ((TextView) page.findViewById(R.id.video_width)).getText().toString());
        assertEquals("时长: 5.0s", ((TextView) page.findViewById(R.id.video_duration)).getText().toString());
        // v1 is 4 bytes, so it shows 4 B, 0 KB from integer division, and the float 4/1024/1024 in
        // MB. The expected text builds it the same way to match its formatting.
        assertEquals("大小: 4B 0KB " + 4 / 1024f / 1024f + "MB", ((TextView) page.findViewById(R.id.size)).getText().toString());
        // The audio fields come from the audio track added in video().
        assertEquals("采样率: 44100", ((TextView) page.findViewById(R.id.audio_sample_rate)).getText().toString());
        assertEquals("通道数: 2", ((TextView) page.findViewById(R.id.audio_channels)).getText().toString());
    }
}
