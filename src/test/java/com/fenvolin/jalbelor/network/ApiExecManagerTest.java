/*
 * Sends ApiExecManager requests to the local server that HostServerTestBase starts. The tests
 * check four things: a reply is parsed into the callback's declared type, an unknown method fails
 * with the server's 404 and the request path in the description, a wrong app secret is refused
 * with 403, and a request sent with encryption off still gets a readable reply. Two tests clear
 * thor and initialise it again with their own configuration, replacing the one set up before each
 * test.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvolin.jalbelor.network.api.IRequestError;
import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: a request from ApiExecManager goes through thor to the server, and the reply comes back
 * to the callback, parsed into the callback's type.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExecManagerTest extends HostServerTestBase {

    /**
     * The callback's type argument; its public fields are read after parsing, so their names
     * mirror the reply's keys.
     */
    public static class Count {
        public int nums;
        public int maxNums;
        public boolean isVip;
        public int batchLimit;
    }

    @Test
    public void theReplyReachesTheCallbackAsItsType() throws Exception {
        // One-element arrays let the anonymous callback store values that the test reads
        // afterwards.
        Count[] count = new Count[1];
        boolean[] finished = new boolean[1];
        ApiExecManager.getInstance().asyncThorRequest("media", "video.nums", "1.0",
                new Callback.DefaultCommonCallback<Count>() {
                    @Override
                    public void onSuccess(Count result) {
                        count[0] = result;
                    }

                    @Override
                    public void onFinished() {
                        finished[0] = true;
                    }
                });
        // Waits for onFinished instead of onSuccess, so a failed request also ends the wait. In
        // that case count[0] stays null and the assertions fail with a NullPointerException.
        idleMainUntil(() -> finished[0]);

        assertEquals(0, count[0].nums);
        assertEquals(20, count[0].maxNums);
        assertEquals(20, count[0].batchLimit);
        assertFalse(count[0].isVip);
    }

    @Test
    public void anUnknownMethodFailsWithTheServersStatus() throws Exception {
        Reply reply = request("media", "video.noSuchMethod", "1.0", params("page", 0));

        assertNull(reply.result);
        assertEquals(404, reply.error.getApiErrorCode());
        assertTrue(reply.error.getDescription(), reply.error.getDescription().contains("/media/video.noSuchMethod/1.0"));
    }

    @Test
    public void aRequestSignedWithAnotherSecretIsRefused() throws Exception {
        // Cleared first, so the init below replaces the configuration startHost set.
        ThorReset.clear();
        // Host, app key and encrypt key match the server; only the secret differs, which makes the
        // signature check fail.
        ThorManager.getInstance().init(context, ThorConfiguration.newBuilder().host(server.address())
                .appKey(server.appKey()).appSecret("not-the-secret").encryptKey(server.encryptKey()).build());

        IRequestError error = request("media", "video.nums", "1.0", null).error;

        assertEquals(403, error.getApiErrorCode());
        assertEquals("签名错误", error.getDescription());
    }

    @Test
    public void aRequestSentUnencryptedIsReadAsPlainJson() throws Exception {
        ThorReset.clear();
        ThorManager.getInstance().init(context, ThorConfiguration.newBuilder().host(server.address()).encrypt(false)
                .appKey(server.appKey()).appSecret(server.appSecret()).encryptKey(server.encryptKey()).build());
        // Signs in again after the reset, as startHost does after its own.
        ThorManager.getInstance().getAdapteeManager().getLogin().login(context, null);

        // the signed-in user is read from the plain context
        assertEquals(1, request("itemappser", "fk.checkVideo", "1.0", params()).json().getIntValue("pass"));
    }
}
