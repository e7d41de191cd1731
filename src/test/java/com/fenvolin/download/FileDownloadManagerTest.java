/*
 * Exercises FileDownloadManager against a JDK HttpServer on loopback, which serves VIDEO at /v.mp4
 * and a 404 with no body for any other path, counting every request. Tests wait on their Outcome
 * latch because downloads report asynchronously, and success arrives on a thread other than the
 * test's. The WIFI_ONLY refusal instead answers on the caller's thread before any request is made.
 * network() sets the shadow ConnectivityManager's active network type, which decides whether
 * WIFI_ONLY proceeds.
 */
package com.fenvolin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvolin.Globals;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadManagerTest {

    private static final byte[] VIDEO = "0123456789 video bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/v.mp4");
            // A length of -1 means no response body, so the 404 sends headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? VIDEO.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(VIDEO);
                }
            }
            // Ends the exchange on both paths, including the 404 where no body stream was opened.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        Globals.init(app, false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The arguments are detailed state, the given network type, subtype 0, available, and
     * connected.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Collects the one outcome a download reports, and the thread it came on. */
    private static class Outcome implements DownloadListener {
        /**
         * Count 1: the first onDownload releases await(); a second report would overwrite the
         * fields unnoticed.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        String message;
        Thread thread;

        @Override
        public void onDownload(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.thread = Thread.currentThread();
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Bounded at 10 seconds so a listener that is never called fails the test with "no
            // outcome" instead of hanging it.
            assertTrue("no outcome", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Job: a file comes down from the server on the pool and success goes to the listener. */
    @Test
    public void downloadsOnThePoolAndReportsSuccess() throws Exception {
        File target = new File(app.getCacheDir(), "videos/v.mp4");
        Outcome outcome = new Outcome();
        FileDownloadManager.getInstance().downloadFile(base + "/v.mp4", target.getPath(), outcome);
        outcome.await();

        assertTrue(outcome.success);
        // On success the message carries the target path.
        assertEquals(target.getPath(), outcome.message);
        assertNotSame(Thread.currentThread(), outcome.thread);
        assertArrayEquals(VIDEO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        File target = new File(app.getCacheDir(), "w.mp4");
        network(ConnectivityManager.TYPE_MOBILE);
        Outcome refused = new Outcome();
        FileDownloadManager.getInstance().downloadFile(base + "/v.mp4", target.getPath(), DownloadOption.WIFI_ONLY, refused);
        // No await() is needed here: the refusal was delivered before downloadFile returned.
        assertSame("told at once, on the caller's thread", Thread.currentThread(), refused.thread);
        assertFalse(refused.success);
        assertEquals("current network is not wifi,stop download", refused.message);
        // No HTTP request was made, so the refusal happens before any network I/O.
        assertEquals(0, requests.get());

        network(ConnectivityManager.TYPE_WIFI);
        Outcome done = new Outcome();
        FileDownloadManager.getInstance().downloadFile(base + "/v.mp4", target.getPath(), DownloadOption.WIFI_ONLY, done);
        assertTrue(done.await().success);
        assertTrue(target.exists());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        File missing = new File(app.getCacheDir(), "missing.mp4");
        Outcome notFound = new Outcome();
        // A 404 yields plain "download fail" with no suffix, and no file is left behind.
        FileDownloadManager.getInstance().downloadFile(base + "/missing.mp4", missing.getPath(), notFound);
        notFound.await();
        assertFalse(notFound.success);
        assertEquals("download fail", notFound.message);
        assertFalse(missing.exists());

        // The base URL still points at the stopped port, so the connection itself fails. The
        // message then starts with "download fail:" followed by details, unlike the 404 case.
        server.stop(0);
        Outcome refused = new Outcome();
        FileDownloadManager.getInstance().downloadFile(base + "/v.mp4", missing.getPath(), refused);
        refused.await();
        assertFalse(refused.success);
        assertTrue(refused.message, refused.message.startsWith("download fail:"));
        assertFalse(missing.exists());
    }
}
