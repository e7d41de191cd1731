/*
 * Checks how ThorManager.executeAPI turns server status codes into ThorException and passes
 * account and redirect cases to the handlers set in the configuration. One handler object records
 * each call in handled as a kind word plus the status description or data. fail() runs one
 * unencrypted shop/open request per canned status and returns the thrown exception. Handlers are
 * reached only once the main looper runs, so the list is empty right after the calls; a second
 * test covers the default descriptions ThorException gives by code.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorErrorDispatchTest extends ThorServerTestBase {

    private final List<String> handled = new ArrayList<>();

    /**
     * Certify records the status data; the other three record the description, matching the
     * expected strings below.
     */
    private final ThorAccountErrorHandler accountHandler = new ThorAccountErrorHandler() {
        @Override
        public void onNeedLogin(Context context, ThorStatus status) {
            handled.add("login " + status.getDescription());
        }

        @Override
        public void onNeedRefreshToken(Context context, ThorStatus status) {
            handled.add("refresh " + status.getDescription());
        }

        @Override
        public void onNeedAccessRight(Context context, ThorStatus status) {
            handled.add("access " + status.getDescription());
        }

        @Override
        public void onNeedRealCertify(Context context, ThorStatus status) {
            handled.add("certify " + status.getData());
        }
    };

    /**
     * Each call queues one response with the given status JSON and always the same authPageUrl
     * result; a call that returns normally fails the test with AssertionError.
     */
    private ThorException fail(String status) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":" + status + ",\"result\":{\"authPageUrl\":\"x\"}}"));
        try {
            ThorManager.getInstance().executeAPI(ThorBuilder.newThorBuilder()
                    .setScope("shop").setName("open").setVersion("1.0").setEncrypt(false));
        } catch (ThorException e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void accountAndRedirectStatusesReachTheConfiguredHandlersOnTheMainThread() throws Exception {
        // The redirect handler records the request's scope, name and version, which makes its
        // entry easy to check.
        init(configuration().login(-1).accountHandler(accountHandler)
                .redirectHandler((context, scope, name, version, status) ->
                        handled.add("redirect " + scope + "/" + name + "/" + version)).build());

        // Codes in order: 2, 2 with subCode 31, 19 with its own description, 20, and 50 with
        // subCode 1; the expected handler order is login, refresh, access, certify, redirect.
        fail("{\"code\":2}");
        fail("{\"code\":2,\"subCode\":31}");
        fail("{\"code\":19,\"description\":\"ask the owner\"}");
        fail("{\"code\":20}");
        ThorException redirect = fail("{\"code\":50,\"subCode\":1}");
        // Nothing is recorded yet: the handlers are posted to the main thread, which runs only
        // when it is idled below.
        assertTrue(handled.isEmpty());
        idleMainUntil(() -> handled.size() == 5);

        // Codes 2 and 2/31 carry no description, so the handler sees default texts; code 19 passes
        // its own text through.
        assertEquals("login 您的身份已过期，请重新登录。", handled.get(0));
        assertEquals("refresh 您的身份已过期，需要刷新身份令牌。", handled.get(1));
        assertEquals("access ask the owner", handled.get(2));
        // The certify handler receives the response's result object as the status data.
        assertEquals("certify {\"authPageUrl\":\"x\"}", handled.get(3));
        assertEquals("redirect shop/open/1.0", handled.get(4));
        // The redirect's exception carries that same result object as its data.
        assertEquals("{\"authPageUrl\":\"x\"}", redirect.getData());
    }

    @Test
    public void errorsWithoutADescriptionGetOneByKind() {
        // An exception built from a ThorCode or from a ThorStatus with no description supplies a
        // default text by kind; for code 2 this text differs from the one the login handler saw
        // above.
        assertEquals("网络不太顺畅，请稍后再试", new ThorException(ThorCode.IO_ERROR_TIMEOUT).getDescription());
        assertEquals("系统开小差，请稍后再试", new ThorException(ThorCode.IO_ERROR_SIGN).getDescription());
        ThorStatus needLogin = new ThorStatus();
        needLogin.setCode(2);
        assertEquals("用户信息已过期，请重新登录", new ThorException(needLogin).getDescription());
    }
}
