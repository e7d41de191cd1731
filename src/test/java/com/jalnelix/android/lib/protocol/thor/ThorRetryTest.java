/*
 * Covers three recovery paths of ThorManager against the local server. A token-expired status
 * (code 2, subCode 31) refreshes the login and repeats the call once. A TLS failure is repeated
 * over plain HTTP only when the builder asks. Cancel by tag stops an asynchronous call still
 * waiting for its reply. Requests go unencrypted so the form's context can be read as plain JSON.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorRetryTest extends ThorServerTestBase {

    private static final String OK = "{\"status\":{\"code\":0},\"result\":{\"vid\":\"v5\",\"size\":2}}";

    private ThorBuilder query() {
        return ThorBuilder.newThorBuilder().setScope("video").setName("query").setVersion("1.0")
                .setType(Clip.class).setEncrypt(false);
    }

    /**
     * context is plain JSON because query() turns encryption off, and the login_token inside it
     * shows which token a request carried.
     */
    private static String loginToken(okhttp3.mockwebserver.RecordedRequest request) throws IOException {
        return JSON.parseObject(formFields(request).get("context")).getString("login_token");
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetriedOnce() throws Exception {
        String expired = "{\"status\":{\"code\":2,\"subCode\":31,\"message\":\"token expired\"}}";
        server.enqueue(new MockResponse().setBody(expired));
        server.enqueue(new MockResponse().setBody(OK));

        ThorResult<Clip> result = ThorManager.getInstance().executeAPI(query());

        assertEquals("v5", result.getResult().vid);
        // The two recorded requests carry different tokens, so the retry went out with a refreshed
        // one.
        assertNotEquals(loginToken(server.takeRequest()), loginToken(server.takeRequest()));

        // With two expired replies queued, the second call fails after its one retry: 2 requests
        // from the first call plus 2 from this one make 4.
        server.enqueue(new MockResponse().setBody(expired));
        server.enqueue(new MockResponse().setBody(expired));
        try {
            ThorManager.getInstance().executeAPI(query());
            fail();
        } catch (ThorException e) {
            assertEquals(31, e.getSubCode());
        }
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void anSslFailureIsRetriedOverHttpWhenAsked() throws Exception {
        // in front of the server: a connection that opens with a TLS record is closed at once
        ServerSocket front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts on the front port until the port is closed, at which point accept throws and the
        // thread returns. A first byte of 0x16, the TLS handshake record type, marks an HTTPS
        // client, and that socket is dropped so the handshake fails. Any other byte is pushed back
        // and the connection is piped both ways to the mock server on two threads.
        Thread acceptor = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket socket = front.accept();
                    PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
                    int first = in.read();
                    if (first == 0x16) {
                        socket.close();
                        continue;
                    }
                    in.unread(first);
                    Socket back = new Socket("127.0.0.1", server.getPort());
                    new Thread(() -> pump(in, back)).start();
                    new Thread(() -> pump(back, socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        try {
            server.enqueue(new MockResponse().setBody(OK));
            // When the retry happens, the builder's host is rewritten in place to http with the
            // same port, which the assertion after the call reads back.
            ThorBuilder https = query().setHost("https://127.0.0.1:" + front.getLocalPort());
            https.setRetryWhenHttpsFailed(true);

            ThorResult<Clip> result = ThorManager.getInstance().executeAPI(https);

            assertEquals("v5", result.getResult().vid);
            assertEquals("http://127.0.0.1:" + front.getLocalPort(), https.getHost());
            assertEquals(1, server.getRequestCount());

            // Without setRetryWhenHttpsFailed the same failure surfaces as IO_ERROR_SSL, and the
            // server count stays at 1.
            ThorBuilder httpsOnly = query().setHost("https://127.0.0.1:" + front.getLocalPort());
            try {
                ThorManager.getInstance().executeAPI(httpsOnly);
                fail();
            } catch (ThorException e) {
                assertEquals(ThorCode.IO_ERROR_SSL.getCode(), e.getCode());
            }
            assertEquals(1, server.getRequestCount());
        } finally {
            front.close();
        }
    }

    private static void pump(InputStream in, Socket to) {
        // Copies until end of stream or an error. Closing the target's output stream on exit also
        // closes that socket, which ends that piped direction.
        try (OutputStream out = to.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            pump(from.getInputStream(), to);
        } catch (IOException ignored) {
        }
    }

    @Test
    public void cancelByTagStopsARequestInFlight() throws Exception {
        // The 3-second header delay keeps the call in flight. The outcome must arrive within 2000
        // ms of cancel, well before the reply, and no further request may follow.
        server.enqueue(new MockResponse().setBody(OK).setHeadersDelay(3, TimeUnit.SECONDS));
        AtomicReference<Object> outcome = new AtomicReference<>();
        ThorManager.getInstance().executeAPIAsync(query().setTag("clip-5"), new ThorCallback<Clip>() {
            @Override
            public void onSuccess(ThorStatus status, Clip response) {
                outcome.set(response);
            }

            @Override
            public void onFailure(ThorException exception) {
                outcome.set(exception);
            }
        });
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS) != null);
        long start = System.currentTimeMillis();

        ThorManager.getInstance().cancel("clip-5");
        // Callbacks are posted to the main looper, so the looper must be idled for onFailure to
        // run.
        idleMainUntil(() -> outcome.get() != null);

        assertTrue(outcome.get().toString(), outcome.get() instanceof ThorException);
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertNull(server.takeRequest(0, TimeUnit.SECONDS));
    }
}
