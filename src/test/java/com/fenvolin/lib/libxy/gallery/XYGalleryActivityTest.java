/*
 * Drives the gallery's folder list and a folder page against a fake MediaStore, filled in setUp
 * with three small video files (ids 1 to 3) in folders "a" and "b". A receiver on the local
 * broadcast manager collects every XY_SELECT_BROADCAST into heard. until pumps the main looper
 * while waiting, and list uses it to force layout until the RecyclerView has rows, so clicks land
 * on real children. One test walks from folders to a picked video; the other checks that picks
 * outside the duration limits are refused.
 */
package com.fenvolin.lib.libxy.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvolin.lib.libxy.R;
import com.fenvolin.util.VideoMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery as the program opens it: the device's videos (MediaStore, here a provider with three
 * rows in two folders) listed by folder, then one folder's videos; a pick outside XYConfig's
 * select limits is refused with its message, a good one is copied to the cache and, with
 * isLocalPath, comes back as XY_SELECT_BROADCAST.
 */
@RunWith(RobolectricTestRunner.class)
public class XYGalleryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The fake store is installed before any row is added and before any page queries it.
        VideoMediaStore.install();
        // One row per case: 5000 ms in folder a is accepted. In folder b, 1000 ms and 200000 ms
        // fall below and above the limits named by the expected toasts, 2 s and 180 s.
        video(1, 5000, "a");
        video(2, 1000, "b");
        video(3, 200000, "b");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.fenvolin.lib.libxy.action.XY_SELECT_BROADCAST"));
    }

    private void video(int id, long durationMs, String bucket) throws Exception {
        File file = new File(app.getCacheDir(), "v" + id + ".mp4");
        // Each file holds four bytes, the last one its id. That is why the copy check expects a
        // length of 4.
        Files.write(file.toPath(), new byte[]{1, 2, 3, (byte) id});
        VideoMediaStore.add(id, file, durationMs, bucket);
    }

    /**
     * Polls for up to ten seconds, sleeping 10 ms and draining the main looper each round so work
     * posted back from other threads runs. It fails with "timed out" when the time is up.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page's list (folders or videos), laid out once it has rows. */
    public static RecyclerView list(Activity page) throws InterruptedException {
        RecyclerView recycler = page.findViewById(R.id.recycler);
        until(() -> {
            // measure(0, 0) passes unspecified specs. Laying out into a fixed 1080x1920 box then
            // creates child views for the adapter's rows.
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1080, 1920);
            return recycler.getChildCount() > 0;
        });
        return recycler;
    }

    /**
     * isLocalPath true selects the broadcast result that the first test reads.
     */
    private XYGallerySelectActivity folder(String bucket) {
        return Robolectric.buildActivity(XYGallerySelectActivity.class, new Intent(app, XYGallerySelectActivity.class)
                .putExtra("bucket_id", bucket).putExtra("bucket_name", "folder " + bucket)
                .putExtra("isLocalPath", true)).setup().get();
    }

    @Test
    public void foldersThenAVideoComesBackSelected() throws Exception {
        XYGalleryActivity gallery = Robolectric.buildActivity(XYGalleryActivity.class).setup().get();
        RecyclerView folders = list(gallery);
        // Three rows give two folders: a holds id 1, and b holds ids 2 and 3.
        assertEquals(2, folders.getAdapter().getItemCount());
        // The second child is folder b. Its click starts the folder page with bucket_id "b" in the
        // intent.
        folders.getChildAt(1).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals("b", next.getStringExtra("bucket_id"));

        // The folder page is built directly rather than from the recorded intent, here for folder
        // a and its one 5000 ms video.
        XYGallerySelectActivity select = folder("a");
        list(select).getChildAt(0).performClick();
        // Copying and broadcasting finish off the click. Waiting for isFinishing ensures heard has
        // the intent before it is read.
        until(select::isFinishing);
        JSONObject data = new JSONObject(heard.get(0).getStringExtra("data"));
        // duration is reported in seconds: 5000 ms gives 5.
        assertEquals(5, data.getInt("duration"));
        File copy = new File(data.getString("videoPath"));
        // The copy goes under the external cache's video_operate directory, keeping the source's
        // file name. Its length of 4 matches the bytes written in video.
        assertEquals(new File(app.getExternalCacheDir(), "video_operate/v1.mp4"), copy);
        assertEquals(4, copy.length());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void videosOutsideTheSelectLimitsAreRefused() throws Exception {
        XYGallerySelectActivity select = folder("b");
        RecyclerView videos = list(select);
        // Both clicks are refused on the spot with only a toast: no broadcast and no next page.
        videos.getChildAt(0).performClick();
        assertEquals("视频不能短于2s", ShadowToast.getTextOfLatestToast());
        videos.getChildAt(1).performClick();
        assertEquals("视频不能长于180s", ShadowToast.getTextOfLatestToast());
        // Draining the looper first lets any posted broadcast arrive before heard is checked to be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
