/*
 * Opens VideoPublishActivity with a VideoContext naming a freshly uploaded vid and waits for the
 * VideoView to preview a file from the video-cache directory. It then taps done. The result intent
 * and a local broadcast must both carry the same JSON string in the data extra. That string
 * describes a record with the uploaded vid and a positive size, and the result code is RESULT_OK.
 */
package com.fenvolin.jalbelor.video.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.jalbelor.video.R;
import com.fenvolin.jalbelor.video.service.VideoContext;
import com.qualator.framework.HostServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The publish page as the host opens it (a video of the user by vid): the file is cached and
 * previewed; done fetches the media record and hands it back as the result and the broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPublishActivityTest extends HostServerTestBase {

    @Test
    public void doneReturnsTheMediaRecordAndBroadcastsIt() throws Exception {
        // Services are loaded and storage is granted first, so the page can cache the file.
        HostServices.load((Application) context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String vid = upload(videoFile("clip.mp4", 2)).getString("vid");
        VideoContext vContext = new VideoContext();
        vContext.setVid(vid);
        Intent intent = new Intent(context, VideoPublishActivity.class).putExtra("vContext", vContext);
        VideoPublishActivity page = Robolectric.buildActivity(VideoPublishActivity.class, intent).setup().get();
        VideoView video = page.findViewById(R.id.video_view);
        // The path is set only once the file is cached, so the test waits for it.
        idleMainUntil(() -> shadowOf(video).getVideoPath() != null);
        File previewed = new File(shadowOf(video).getVideoPath());
        assertEquals("video-cache", previewed.getParentFile().getName());

        List<Intent> broadcasts = new ArrayList<>();
        // The receiver is registered before done is clicked, so the broadcast cannot go out before
        // anyone listens.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                broadcasts.add(broadcast);
            }
        }, new IntentFilter("com.fenvolin.lib.libxy.action.XY_PUBLISH_BROADCAST"));
        page.findViewById(R.id.button_done).performClick();
        // Finishing and broadcasting may happen in either order, so both must hold before the
        // assertions run.
        idleMainUntil(() -> page.isFinishing() && !broadcasts.isEmpty());

        ShadowActivity shadow = shadowOf(page);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The data extra is a JSON string, parsed here with fastjson.
        JSONObject data = JSONObject.parseObject(shadow.getResultIntent().getStringExtra("data"));
        assertEquals(vid, data.getString("vid"));
        assertTrue(data.getLongValue("size") > 0);
        // Compares the raw strings, so the broadcast must carry exactly the result's payload.
        assertEquals(shadow.getResultIntent().getStringExtra("data"), broadcasts.get(0).getStringExtra("data"));
    }
}
