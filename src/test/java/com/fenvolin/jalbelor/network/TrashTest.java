/*
 * Moves videos between the passed and trash tabs and removes them through the media calls,
 * checking tab membership and the count from nums after each step. The result helper turns a call
 * into its integer result, vids turns a tab into the set of vimgIds it lists, and requestDelete
 * sends a batch for one tab. Comparing sets means list order never matters. In the first test each
 * assertion checks the state left by the step before it, so the steps cannot be reordered.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.fenvolin.jalbelor.video.center.VMTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3: trash, restore and delete for good, one video and a batch; the lists and the space
 * count follow. Then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashTest extends HostServerTestBase {

    @Test
    public void trashRestoreAndDeleteForGoodFollowInListsAndCount() throws Exception {
        String a = upload(videoFile("a.mp4", 1)).getString("vid");
        String b = upload(videoFile("b.mp4", 1)).getString("vid");
        String c = upload(videoFile("c.mp4", 1)).getString("vid");

        // status 1 trashes a; the count stays at 3, so a trashed video still uses space.
        assertEquals(0, result("media.updateMediaStatus", params("vimgId", a, "status", 1)));
        assertEquals(set(b, c), vids(VMTab.TAB_PASS));
        assertEquals(set(a), vids(VMTab.TAB_TRASH));
        assertTrue(list(VMTab.TAB_TRASH.getValue()).getJSONObject(0).getBooleanValue("isTmpDelete"));
        // The exact rest-time text the server formats for a newly trashed video.
        assertEquals("15天后彻底删除", list(VMTab.TAB_TRASH.getValue()).getJSONObject(0).getString("deletedRestTime"));
        assertEquals(3, nums());

        // status 0 restores a to the passed tab.
        assertEquals(0, result("media.updateMediaStatus", params("vimgId", a, "status", 0)));
        assertEquals(set(a, b, c), vids(VMTab.TAB_PASS));
        assertEquals(set(), vids(VMTab.TAB_TRASH));

        // a sits in the passed tab at this point, not in trash, and is still removed for good,
        // which takes the count from 3 to 2.
        assertEquals(0, result("media.secondUpdateDeleteStatus", params("vimgId", a)));
        assertEquals(set(b, c), vids(VMTab.TAB_PASS));
        assertEquals(2, nums());

        // A batch naming the passed tab trashes both videos and returns 2; the count stays at 2
        // because trash still counts.
        assertEquals(2, requestDelete(Arrays.asList(b, c), VMTab.TAB_PASS));
        assertEquals(set(), vids(VMTab.TAB_PASS));
        assertEquals(set(b, c), vids(VMTab.TAB_TRASH));
        assertEquals(2, nums());

        // The same ids with the trash tab delete both for good, and the count reaches 0.
        assertEquals(2, requestDelete(Arrays.asList(b, c), VMTab.TAB_TRASH));
        assertEquals(set(), vids(VMTab.TAB_TRASH));
        assertEquals(0, nums());
    }

    @Test
    public void aBatchDeletesOnlyVideosOfTheTabItNames() throws Exception {
        String a = upload(videoFile("a.mp4", 1)).getString("vid");

        // a is in the passed tab, so a batch naming the failed tab touches nothing and returns 0.
        assertEquals(0, requestDelete(Arrays.asList(a), VMTab.TAB_FAIL));
        assertEquals(set(a), vids(VMTab.TAB_PASS));
    }

    @Test
    public void aBatchOverTheLimitIsRefused() throws Exception {
        List<String> ids = new ArrayList<>();
        // i runs from 0 to 20 inclusive, so 21 ids are sent.
        for (int i = 0; i <= 20; i++) {
            ids.add("v" + i);
        }
        // The ids do not exist, yet the answer is 400 rather than 404, so the size check fails the
        // batch before any lookup.
        Reply reply = request("media", "video.deleteVideos", "1.0", params("videoIds", ids, "whichTab", 0));
        assertEquals(400, reply.error.getApiErrorCode());
    }

    @Test
    public void anUnknownVideoIsNotFound() throws Exception {
        Reply reply = request("media", "media.updateMediaStatus", "1.0", params("vimgId", "nope", "status", 1));
        assertEquals(404, reply.error.getApiErrorCode());
        // Compared with the exact description text the server returns.
        assertEquals("视频不存在", reply.error.getDescription());
    }

    private static int requestDelete(List<String> ids, VMTab tab) throws InterruptedException {
        return result("video.deleteVideos", params("videoIds", ids, "whichTab", tab.getValue()));
    }

    private static int result(String method, java.util.Map<String, Object> params) throws InterruptedException {
        // The cast assumes the successful result of the reply is an Integer.
        return (Integer) request("media", method, "1.0", params).ok();
    }

    private static Set<String> vids(VMTab tab) throws InterruptedException {
        // A set drops order and duplicates, so a vid listed twice would count once.
        Set<String> vids = new HashSet<>();
        JSONArray videos = list(tab.getValue());
        for (int i = 0; i < videos.size(); i++) {
            vids.add(videos.getJSONObject(i).getString("vimgId"));
        }
        return vids;
    }

    private static Set<String> set(String... vids) {
        return new HashSet<>(Arrays.asList(vids));
    }
}
