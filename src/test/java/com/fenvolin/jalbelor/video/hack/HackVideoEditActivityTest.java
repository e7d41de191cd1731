/*
 * Tests the link page that takes a shared link, using a MockWebServer whose dispatcher serves a
 * page with a playable video, a page whose video is missing, the video itself, and 404 for
 * anything else. A link in the clipboard is offered in the dialog. A page link is followed to its
 * video, which is downloaded into parse_videos under the external cache and opened in the editor.
 * A direct video address finishes the page with that address and one upload broadcast. An invalid
 * link, a 404, a refused link type and a failed download each show their own tip, and upload
 * broadcasts collect in heard.
 */
package com.fenvolin.jalbelor.video.hack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.service.VideoContext;
import com.fenvolin.lib.libxy.vd.edit.VideoEditorActivity;
import com.qualator.framework.HostServices;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The link page as the manager's "add a link" opens it: a link offered from the clipboard, sorted
 * by the server replacement; a page's video is found, downloaded into parse_videos and opened in the
 * editor; a video address goes back to the caller; what fails shows its message. The links are
 * served by a local web server.
 */
@RunWith(RobolectricTestRunner.class)
public class HackVideoEditActivityTest extends HostServerTestBase {

    private final MockWebServer web = new MockWebServer();
    /**
     * The bytes served at /media/a.mp4, which the downloaded file must match exactly.
     */
    private final byte[] video = mp4(1);
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void startWeb() throws Exception {
        HostServices.load((Application) context);
        // Routes by path so one server covers every case: /share/page points at the served video,
        // and /share/lost points at a path that falls through to 404.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/share/page":
                        return html("<html><body><video src=\"/media/a.mp4\"></video></body></html>");
                    case "/share/lost":
                        return html("<html><body><video src=\"/media/lost.mp4\"></video></body></html>");
                    case "/media/a.mp4":
                        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(video));
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        // Counts upload broadcasts; only a direct video address should send one.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.fenvolin.lib.libxy.action.XY_UPLOAD_BROADCAST"));
    }

    @After
    public void stopWeb() throws Exception {
        web.shutdown();
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    /**
     * The third video type decides which links are accepted: type 2 takes both pages and video
     * addresses, while type 1 refuses a direct video address.
     */
    private HackVideoEditActivity open(int thirdVideoType) {
        VideoContext vContext = new VideoContext();
        vContext.setThirdVideoType(thirdVideoType);
        Intent intent = new Intent(context, HackVideoEditActivity.class).putExtra("vContext", vContext);
        return Robolectric.buildActivity(HackVideoEditActivity.class, intent).setup().get();
    }

    /**
     * Returns the last shown dialog that holds the link field, or null if there is none.
     */
    private static AlertDialog linkDialog() {
        AlertDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.edit) != null) last = (AlertDialog) dialog;
        }
        return last;
    }

    /**
     * Returns the title of the last still-showing dialog that has the library's title view, which
     * is where failures show their tip.
     */
    private static String tip() {
        String text = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(com.fenvolin.lib.libxy.R.id.text_title);
            if (title != null && dialog.isShowing()) text = title.getText().toString();
        }
        return text;
    }

    /**
     * Fills the link field of the current link dialog and presses its positive button.
     */
    private static void submit(String link) {
        ((EditText) linkDialog().findViewById(R.id.edit)).setText(link);
        linkDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPageLinkFromTheClipboardIsDownloadedAndOpensTheEditor() throws Exception {
        // The page link is put in the clipboard surrounded by other text; the dialog must offer
        // only the link.
        String page = web.url("/share/page").toString();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("share", "看看这个 " + page + " 吧"));
        HackVideoEditActivity activity = open(2);
        TextView offered = linkDialog().findViewById(R.id.text_tip);
        assertEquals(page, offered.getText().toString());
        // Tapping the offer copies the link into the edit field.
        linkDialog().findViewById(R.id.layout_tip).performClick();
        assertEquals(page, ((EditText) linkDialog().findViewById(R.id.edit)).getText().toString());

        linkDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] editor = new Intent[1];
        // A one-element array lets the lambda hand out the started intent; the test waits until
        // the editor has been started.
        idleMainUntil(() -> (editor[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(VideoEditorActivity.class.getName(), editor[0].getComponent().getClassName());
        File file = new File(editor[0].getStringExtra("key_video_editor_path"));
        // The downloaded file sits in parse_videos under the external cache and holds exactly the
        // served bytes.
        assertEquals(new File(context.getExternalCacheDir(), "parse_videos"), file.getParentFile());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aVideoAddressGoesBackToTheCaller() throws Exception {
        String address = web.url("/media/a.mp4").toString();
        HackVideoEditActivity activity = open(2);
        submit(address);
        idleMainUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject data = JSONObject.parseObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals(address, data.getString("url"));
        // The result carries the address unchanged with _urlType 1, and exactly one upload
        // broadcast has gone out.
        assertEquals(1, data.getIntValue("_urlType"));
        assertEquals(1, heard.size());
    }

    @Test
    public void linksItCannotUseAVideoAddressTheFirstLinkTypeRefusesAndAFailedDownloadShowTheirMessages() throws Exception {
        open(1);
        submit("no link here");
        // Text without a link shows its tip.
        idleMainUntil(() -> "链接地址无效".equals(tip()));

        submit(web.url("/gone").toString());
        // A link answered with 404 shows a different tip.
        idleMainUntil(() -> "视频格式无效".equals(tip()));

        submit(web.url("/media/a.mp4").toString());
        // Type 1 refuses a direct video address.
        idleMainUntil(() -> "暂不支持当前视频".equals(tip()));

        submit(web.url("/share/lost").toString());
        // The page loads but its video path returns 404, so the download fails, and none of these
        // failures sent an upload broadcast.
        idleMainUntil(() -> "视频下载失败".equals(tip()));
        assertTrue(heard.isEmpty());
    }
}
