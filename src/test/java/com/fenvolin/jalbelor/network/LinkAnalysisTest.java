/*
 * Drives the server's link-classification call and its video-address call against pages served by
 * a local MockWebServer. The tests check the numeric analyzeType codes and the url that the info
 * call extracts. A dispatcher maps three fixed paths to an HTML page with a video tag, an HTML
 * page with only a script, and an MP4 body, and answers 404 to anything else. Each test classifies
 * a URL with analyze. Where it needs extraction, it downloads the page with fetch and hands that
 * HTML to info, so the server parses only the content the test passes it.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertEquals;

import com.fenvolin.jalbelor.network.api.IRequestError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: the server classifies shared links (pbserver/meipai.analyzeType) and finds the video
 * address in a page's HTML (pbserver/meipai.info 2.0, sent URL-encoded as the link page sends it).
 * The links are served by a local web server.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkAnalysisTest extends HostServerTestBase {

    /**
     * One server per test instance, started in startWeb and shut down in stopWeb, so addresses
     * built from it are only valid inside a test.
     */
    private final MockWebServer web = new MockWebServer();

    @Before
    public void startWeb() throws IOException {
        // The switch compares the whole request path as a string, so any path not written here
        // exactly falls through to the 404 branch.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/share/page":
                        return html("<html><body><video class=\"player\" src=\"/media/a.mp4\"></video></body></html>");
                    case "/share/app":
                        return html("<html><body><div id=\"app\"></div><script src=\"/app.js\"></script></body></html>");
                    case "/stream/42":
                        // This path has no file extension, so only the video/mp4 Content-Type
                        // marks the answer as a video.
                        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(mp4(1)));
                    default:
                        // Every unrouted path, such as /gone or /v/clip.mp4, gets 404.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 lets the system choose a free port on the loopback address, and web.url(...)
        // builds addresses against whichever port was chosen.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopWeb() throws IOException {
        web.shutdown();
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    /**
     * The tests expect 1 for a video address, 2 for a page with a video, 3 for a page without one
     * and 0 for a link that cannot be used.
     */
    private static int analyze(String url) throws InterruptedException {
        return request("pbserver", "meipai.analyzeType", "1.0", params("url", url)).json().getIntValue("analyzeType");
    }

    private static Reply info(String url, String html) throws Exception {
        // The HTML is URL-encoded as UTF-8 before it goes into the content parameter; for example
        // a double quote becomes %22 and a space becomes +.
        return request("pbserver", "meipai.info", "2.0", params("url", url, "content", URLEncoder.encode(html, "UTF-8")));
    }

    private static String fetch(String url) throws IOException {
        // try-with-resources closes the response, and string() reads the whole body before that
        // happens.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void aVideoLinkAPageWithAVideoAndALinkItCannotUse() throws Exception {
        // /v/clip.mp4 has no route, so the mock answers 404 there, yet the test expects 1; the
        // .mp4 name is what the verdict rests on here.
        assertEquals(1, analyze(web.url("/v/clip.mp4").toString()));

        String page = web.url("/share/page").toString();
        assertEquals(2, analyze(page));
        // The page gives /media/a.mp4 as a relative src, but the expected value is absolute, so
        // info has to resolve it against the page URL passed alongside.
        assertEquals(web.url("/media/a.mp4").toString(), info(page, fetch(page)).json().getString("url"));

        // /gone has no route and no video extension, and the test expects 0.
        assertEquals(0, analyze(web.url("/gone").toString()));
    }

    @Test
    public void anAddressAnsweringWithAVideoTypeIsAVideo() throws Exception {
        // With no extension in the path, the 1 expected here can only come from the video/mp4
        // Content-Type of the answer.
        assertEquals(1, analyze(web.url("/stream/42").toString()));
    }

    @Test
    public void aPageThatShowsNoVideoIsLeftToTheBrowserAndInfoFindsNone() throws Exception {
        String page = web.url("/share/app").toString();
        // The page loads fine but holds only a div and a script, with no video element.
        assertEquals(3, analyze(page));

        // With no address to find, the reply carries an error rather than JSON.
        IRequestError error = info(page, fetch(page)).error;
        assertEquals(404, error.getApiErrorCode());
    }

    @Test
    public void aLinkThatIsNotHttpIsNotUsable() throws Exception {
        // Nothing listens for ftp here; only the scheme differs from a usable link.
        assertEquals(0, analyze("ftp://127.0.0.1/clip.mp4"));
    }

    @Test
    public void infoReadsTheOpenGraphVideoAndAnAddressEscapedInAScript() throws Exception {
        // This page address is never fetched; the HTML is passed inline, so the host does not have
        // to resolve.
        String page = "https://share.example/p/1";
        // The meta tag puts content before property, so the match cannot depend on attribute
        // order.
        assertEquals("https://cdn.example/v/og.mp4", info(page,
                "<head><meta content=\"https://cdn.example/v/og.mp4\" property=\"og:video\"></head>").json().getString("url"));
        // The Java literal holds https:\/\/..., the JSON-escaped form inside a script; the
        // expected url has the backslashes removed and keeps the query with its & intact.
        assertEquals("https://cdn.example/v/play.mp4?sig=1&t=2", info(page,
                "<script>window.data={\"playAddr\":\"https:\\/\\/cdn.example\\/v\\/play.mp4?sig=1&t=2\"}</script>").json().getString("url"));
    }
}
