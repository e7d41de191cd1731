/*
 * Drives the video manager page and its batch-selection page against the test server. It covers
 * which tab opens, the count and VIP prompt, trashing, restoring and final deletion, editing, the
 * upload sheet, and batch deletion with a selection limit. Videos reach the server through
 * uploadOne, whose review delay decides whether a video shows in the passed tab or the waiting
 * tab. Pages are opened through open, which waits for the count text, and tabs are found by
 * fragment class. Rows are read either as adapter items or as laid-out views, and refresh-tab
 * broadcasts collect in heard.
 */
package com.fenvolin.jalbelor.video.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.center.model.VideoModel;
import com.fenvolin.lib.libxy.gallery.XYGalleryActivity;
import com.fenvolin.lib.router.KDRouter;
import com.jalnelix.server.VideoServer;
import com.qualator.framework.HostServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The manager and its batch page as the host opens them, on the user's videos in the server
 * replacement: tabs, space bar, row actions, the upload sheet and the batch delete.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerActivityTest extends HostServerTestBase {

    /**
     * One settings object is handed to the server through settings(). The space test changes
     * maxNums after the page is open, and the change shows once the count is refreshed.
     */
    private final VideoServer.Settings settings = new VideoServer.Settings();
    private final List<Intent> heard = new ArrayList<>();

    /**
     * Each test starts with no review delay and no VIP users; tests add to these fields before
     * uploading or opening a page.
     */
    @Override
    protected VideoServer.Settings settings() {
        settings.reviewDelayMs = 0;
        settings.vipUsers = new HashSet<>();
        return settings;
    }

    @Before
    public void load() throws Exception {
        // Host services are loaded into the application before any page is built.
        HostServices.load((Application) context);
        // The tab store is a singleton, so its flags are reset to keep state from an earlier test
        // out of this one.
        VideoTabStore.INSTANCE.setFlags(0);
        // the pages of earlier tests stay registered in the one LocalBroadcastManager: a new one
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Records each refresh-tab broadcast; the batch test reads the tab indexes from the first
        // one.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.fenvolin.lib.libxy.action.XY_ACTION_REFRESH_TAB"));
    }

    /**
     * The review delay is set before the upload, so this video follows it: 0 puts it in the passed
     * tab and 600000 keeps it in the waiting tab. The nanoTime suffix keeps file names distinct,
     * and the server's vid is returned.
     */
    private String uploadOne(long reviewDelayMs) throws Exception {
        settings.reviewDelayMs = reviewDelayMs;
        return upload(videoFile("clip" + System.nanoTime() + ".mp4", 2)).getString("vid");
    }

    /**
     * Builds the manager with the given extras, then idles the main looper until the count text is
     * filled, which marks the count as loaded.
     */
    private VideoManagerActivity open(Intent intent) throws InterruptedException {
        VideoManagerActivity page = Robolectric.buildActivity(VideoManagerActivity.class,
                intent.setClass(context, VideoManagerActivity.class)).setup().get();
        idleMainUntil(() -> !((TextView) page.findViewById(R.id.text_count)).getText().toString().isEmpty());
        return page;
    }

    /**
     * Returns the first fragment of the requested class among the page's fragments, or fails the
     * test. It serves both the manager and the batch page.
     */
    private static <T extends Fragment> T tab(androidx.fragment.app.FragmentActivity page, Class<T> type) {
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Keeps only the video items of a tab's adapter. Other item types are dropped, so an index
     * here can differ from an adapter position; the trash's first video is at row 1.
     */
    private static List<VideoModel.Video> videos(VideoCenterPage tab) {
        List<VideoModel.Video> videos = new ArrayList<>();
        for (VideoListItem item : tab.adapter().items()) {
            if (item instanceof VideoModel.Video) {
                videos.add((VideoModel.Video) item);
            }
        }
        return videos;
    }

    /** The view of a list's row, laid out. */
    private static View row(VideoCenterPage tab, int position) {
        // The recycler is measured and laid out at 640 by 4000 pixels so the rows under test get
        // view holders; without a layout, findViewHolderForAdapterPosition returns null.
        RecyclerView recycler = tab.getView().findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 640, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Presses the positive button of the most recent alert.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of the latest alert's view of the platform's id, if it is shown. */
    private static String shown(String id) {
        // Alert title and message views carry platform ids, so the name is looked up in the
        // "android" package. A missing or hidden view gives null.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", "android"));
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void tabsListTheVideosAndTheNewOneIsMarked() throws Exception {
        // One passed video and one still in review, which the new-video extras below then
        // describe.
        String passed = uploadOne(0);
        String inReview = uploadOne(600_000);
        File cover = new File(context.getCacheDir(), "new.jpg");
        // Asks for tab 1 and passes the waiting video's id with a cover path, which the page
        // should put on that item.
        VideoManagerActivity page = open(new Intent().putExtra("whichTab", 1)
                .putExtra("_vid", inReview).putExtra("_coverPath", cover.getPath()));
        WaitTabFragment wait = tab(page, WaitTabFragment.class);
        // Each tab loads on its own, so the test waits until both hold their one video.
        idleMainUntil(() -> videos(wait).size() == 1 && videos(tab(page, PassTabFragment.class)).size() == 1);

        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(inReview, videos(wait).get(0).vimgId);
        assertEquals(cover.getPath(), videos(wait).get(0)._coverPath);
        assertEquals(passed, videos(tab(page, PassTabFragment.class)).get(0).vimgId);
        // Two videos against the non-VIP limit of 20, with the VIP prompt visible.
        assertEquals("2/20", ((TextView) page.findViewById(R.id.text_count)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_vip).getVisibility());
    }

    @Test
    public void vipUserSeesNoPromptAndHisLimit() throws Exception {
        // With this user listed as VIP by the server, the limit shown becomes 100 and the prompt
        // is hidden.
        settings.vipUsers.add("local_user");
        VideoManagerActivity page = open(new Intent());
        assertEquals("0/100", ((TextView) page.findViewById(R.id.text_count)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.view_vip).getVisibility());
    }

    @Test
    public void uploadBroadcastShowsTheWaitTabWithTheNewVideo() throws Exception {
        VideoManagerActivity page = open(new Intent());
        String vid = uploadOne(600_000);
        // An upload broadcast with a vid and a first frame, sent while the page is open, should
        // switch to tab 1 and add that video.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
                .putExtra("data", "{\"vid\":\"" + vid + "\",\"first_frame\":\"/tmp/f.jpg\"}"));
        WaitTabFragment wait = tab(page, WaitTabFragment.class);
        idleMainUntil(() -> videos(wait).size() == 1);
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(vid, videos(wait).get(0).vimgId);
    }

    @Test
    public void passedVideoGoesToTheTrashComesBackAndIsDeletedForGood() throws Exception {
        String vid = uploadOne(0);
        VideoManagerActivity page = open(new Intent());
        PassTabFragment pass = tab(page, PassTabFragment.class);
        idleMainUntil(() -> videos(pass).size() == 1);

        // Clicking the cover starts the preview with a VideoContext for this vid.
        row(pass, 0).findViewById(R.id.layout_cover).performClick();
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals("com.fenvolin.jalbelor.video.preview.VideoPreviewActivity", preview.getComponent().getClassName());
        assertEquals(vid, ((com.fenvolin.jalbelor.video.service.VideoContext) preview.getParcelableExtra("vContext")).getVid());

        // each tab as the page shows it after the switch: the trash lists the video with its days left, the passed tab again
        row(pass, 0).findViewById(R.id.view_top).performClick();
        assertEquals("确认要删除视频吗？", shown("alertTitle"));
        assertEquals("15天内，可在已删除列表中恢复", shown("message"));
        // Confirming the delete moves the pager to tab 3, the trash.
        confirm();
        TrashTabFragment trash = tab(page, TrashTabFragment.class);
        idleMainUntil(() -> ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem() == 3 && videos(trash).size() == 1);
        assertEquals(vid, videos(trash).get(0).vimgId);
        // Row 1 is the trash's first video because row 0 is not a video item; its description
        // shows the days left.
        assertEquals("15天后彻底删除", ((TextView) row(trash, 1).findViewById(R.id.text_desc)).getText().toString());

        // The bottom action restores the video: the pager returns to tab 0 and a success toast is
        // shown.
        row(trash, 1).findViewById(R.id.view_bottom).performClick();
        idleMainUntil(() -> ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem() == 0 && videos(pass).size() == 1);
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        assertEquals(vid, videos(pass).get(0).vimgId);

        row(pass, 0).findViewById(R.id.view_top).performClick();
        confirm();
        idleMainUntil(() -> videos(trash).size() == 1);
        // After a second delete, the top action in the trash asks for a final delete with a
        // different message.
        row(trash, 1).findViewById(R.id.view_top).performClick();
        assertEquals("彻底删除后，将无法恢复", shown("message"));
        confirm();
        // The final delete empties the trash and brings the count to 0/20.
        idleMainUntil(() -> videos(trash).isEmpty() && "0/20".equals(((TextView) page.findViewById(R.id.text_count)).getText().toString()));
        assertEquals(0, nums());
    }

    @Test
    public void editOpensTheEntryOnTheVideoAndItsUploadComesBackToTheWaitTab() throws Exception {
        String vid = uploadOne(0);
        String edited = uploadOne(600_000); // what the entry's editing uploads (the entry's own test)
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoManagerActivity page = open(new Intent());
        PassTabFragment pass = tab(page, PassTabFragment.class);
        WaitTabFragment wait = tab(page, WaitTabFragment.class);
        idleMainUntil(() -> videos(pass).size() == 1 && videos(wait).size() == 1);
        // The bottom action on a passed row starts the entry with _service 4 and the video's
        // context.
        row(pass, 0).findViewById(R.id.view_bottom).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(4, opened.getIntExtra("_service", 0));
        assertEquals(vid, ((com.fenvolin.jalbelor.video.service.VideoContext) opened.getParcelableExtra("vContext")).getVid());

        // the upload's broadcast ends the entry with its result: the wait tab shows the video with that cover
        Robolectric.buildActivity(com.fenvolin.jalbelor.video.VideoServiceEntry.class, opened).setup();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST")
                .putExtra("data", "{\"vid\":\"" + edited + "\",\"first_frame\":\"/tmp/edited.jpg\"}"));
        // The waiting tab's first video takes the broadcast's first frame as its cover, and the
        // pager shows tab 1.
        idleMainUntil(() -> "/tmp/edited.jpg".equals(videos(wait).get(0)._coverPath));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void uploadChecksTheSpaceThenOffersLinkRecordAndGallery() throws Exception {
        // With a limit of 1 and one video already stored, the upload button must refuse with the
        // space alert.
        settings.maxNums = 1;
        uploadOne(0);
        VideoManagerActivity page = open(new Intent());
        // the page's own bar, under the pager (each tab has a hidden one)
        ViewGroup bar = (ViewGroup) page.findViewById(R.id.viewpager).getParent();
        // The last child of the bar holds the option row, whose first child is the upload button.
        ViewGroup options = bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.opt_main);
        options.getChildAt(0).performClick();
        assertEquals("视频库空间不足，请清理无用视频或开通商城版以获得更多空间",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Raising the limit only shows after the space manager refreshes the count, so the test
        // waits for 1/20.
        settings.maxNums = 20;
        com.fenvolin.jalbelor.video.VideoSpaceManager.INSTANCE.refreshCount();
        idleMainUntil(() -> ((TextView) page.findViewById(R.id.text_count)).getText().toString().equals("1/20"));
        options.getChildAt(0).performClick();
        ListView sheet = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The sheet has four entries: position 1 starts the recorder and position 2 the gallery.
        assertEquals(4, sheet.getCount());
        sheet.performItemClick(null, 1, 1);
        assertEquals("com.fenvolin.lib.libxy.vd.record.VideoRecordActivity",
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // A fresh sheet is opened for the second choice.
        options.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(XYGalleryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batchPageChecksUpToTheLimitAndDeletes() throws Exception {
        for (int i = 0; i < 3; i++) {
            uploadOne(0);
        }
        // Opens the batch page by route name with maxLimit 2 and status 0; the router starts it
        // from the application, and that started intent is then built here.
        KDRouter.activity("VideoManageBatchOptionPage").putExtra("maxLimit", 2).putExtra("status", 0).action(context);
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        VMBatchOptionActivity page = Robolectric.buildActivity(VMBatchOptionActivity.class, intent).setup().get();
        PassTabFragment pass = tab(page, PassTabFragment.class);
        idleMainUntil(() -> videos(pass).size() == 3);

        // Check-all stops at the limit, so only 2 of 3 videos are checked.
        page.findViewById(R.id.check_all).performClick();
        assertEquals(2, pass.adapter().checkedItems().size());
        // Checking a third video by its cover is refused with the limit toast.
        row(pass, 2).findViewById(R.id.layout_cover).performClick();
        assertEquals("最多可批量选择2个视频", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) page.findViewById(R.id.opt_main)).getChildAt(0).performClick();
        confirm();
        // Deleting the two checked videos leaves one in the tab, and the refresh broadcast names
        // tabs 0 and 3.
        idleMainUntil(() -> videos(pass).size() == 1);
        assertEquals(2, list(2).size());
        assertEquals("[0, 3]", heard.get(0).getIntegerArrayListExtra("whichTabs").toString());
    }
}
