/*
 * Checks ThorDiagnostics on two paths. A synchronous run of a built API request returns its timing
 * log and also hands a context to the configured diagnostics handler. An async run of a bare URL
 * delivers its log to a callback, which the test waits for by idling the main looper. Log entries
 * are timed lines with a bracketed event name, joined into one string for contains checks.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorDiagnosticsTest extends ThorServerTestBase {

    /**
     * Joins the entries with no separator, so one contains check can span the whole log.
     */
    private static String joined(List<String> log) {
        return String.join("", log);
    }

    @Test
    public void diagnosticsRunsARequestAndReportsItsTimingLog() throws Exception {
        AtomicReference<ThorDiagnosticsContext> handled = new AtomicReference<>();
        // init replaces the base configuration with one whose diagnostics handler keeps the
        // context for checks after the call.
        init(configuration().diagnosticsHandler((context, diagnostics) -> handled.set(diagnostics)).build());
        // The request and response time headers are 1000 and 1030; the handler's TCP time comes
        // out as their difference, 30.
        server.enqueue(new MockResponse().setBody("{\"status\":{\"code\":0},\"result\":{\"vid\":\"v6\"}}")
                .setHeader("x-request-time", "1000").setHeader("x-response-time", "1030"));

        List<String> log = ThorDiagnostics.getInstance().diagnostics(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0").setRequest(new ClipQuery("v6")));

        String text = joined(log);
        // The first entry is the call start at zero; the regex allows a comma or a point as the
        // decimal mark, whichever the locale prints.
        assertTrue(log.get(0), log.get(0).matches("0[.,]000 ms \\[callStart\\]\n"));
        assertTrue(text, text.contains("[connectEnd] inetSocketAddress: /127.0.0.1:" + server.getPort()));
        assertTrue(text, text.contains("[responseHeadersEnd] response code: 200"));
        assertTrue(text, text.contains("[callEnd]"));
        // The last entry carries the parsed ThorResult.
        assertTrue(text, log.get(log.size() - 1).contains("[callThorSuccess] thorResult: ThorResult{status=ThorStatus{code=0"));

        ThorDiagnosticsContext diagnostics = handled.get();
        assertEquals(host + "/video/query/1.0", diagnostics.getUrl());
        assertEquals("{\"vid\":\"v6\"}", diagnostics.getRequestJSONString());
        assertEquals(30, diagnostics.getTcpTime());
        // The monitor params record status as the string 1 for this successful call.
        assertEquals("1", diagnostics.getMonitorParams().get("status"));
    }

    @Test
    public void asyncDiagnosticsOfAPlainUrlReachTheCallback() throws Exception {
        // A 404 reply; the log still shows callSuccess with the raw Response, as the checks below
        // expect.
        server.enqueue(new MockResponse().setResponseCode(404));
        AtomicReference<List<String>> reported = new AtomicReference<>();

        ThorDiagnostics.getInstance().diagnosticsAsync(host + "/health", new ThorDiagnosticsCallback() {
            @Override
            public void onDiagnostics(List<String> diagnostics) {
                reported.set(diagnostics);
            }
        });
        idleMainUntil(() -> reported.get() != null);

        String text = joined(reported.get());
        assertTrue(text, text.contains("[responseHeadersEnd] response code: 404"));
        assertTrue(text, text.contains("[callSuccess] response: Response{code=404"));
        // takeRequest confirms that the request went to the bare /health path.
        assertEquals("/health", server.takeRequest().getPath());
    }
}
