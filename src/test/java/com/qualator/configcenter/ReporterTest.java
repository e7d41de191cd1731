/*
 * Checks that Reporter.report hands a caught exception to the Bugly SDK and sets a user scene tag.
 * For each test the default ProxySelector is replaced so that every URI it is asked about is
 * recorded, and the SDK's upload address is pointed at a local server that answers 500. Afterwards
 * the SDK is closed, the uncaught-exception handler and selector are put back, and the server is
 * stopped. The report is confirmed through the SDK's debug log, which is polled because it is
 * written on another thread.
 */
package com.qualator.configcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    /**
     * Every URI handed to the replaced selector; the test asserts that it stays empty.
     */
    private final List<String> elsewhere = Collections.synchronizedList(new ArrayList<>());
    private ProxySelector proxySelector;
    /**
     * The process-wide handler is saved here so that restore can put it back once the SDK has run.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler;
    private HttpServer server;

    /**
     * Bugly's uploads go to a server on this machine; any other address it might ask for is noted
     * and sent to a closed local port.
     */
    @Before
    public void keepBuglyLocal() throws IOException {
        proxySelector = ProxySelector.getDefault();
        uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                elsewhere.add(uri.toString());
                return Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Port 0 picks a free port; every request gets 500 with no body, so an upload reaches this
        // machine but is never accepted.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // Set during setUp, before the test initializes the SDK.
        CrashReport.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/rqd/async");
    }

    @After
    public void restore() {
        // The SDK is shut down first; only then are the handler and the selector restored and the
        // server stopped.
        CrashReport.closeBugly();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        ProxySelector.setDefault(proxySelector);
        server.stop(0);
    }

    /** Job: a caught exception goes to Bugly as a JAVA_CATCH report under the config scene tag. */
    @Test
    public void reportsACaughtExceptionThroughBugly() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(app);
        // Native and ANR monitoring are turned off, leaving Java exception capture for the test.
        strategy.setEnableNativeCrashMonitor(false);
        strategy.setEnableANRCrashMonitor(false);
        // debug mode: Bugly logs each report it records
        CrashReport.initCrashReport(app, "local-test", true, strategy);

        Reporter.report(app, new IllegalStateException("config value unreadable"));

        // The scene tag id set by Reporter must read back exactly.
        assertEquals(89729, CrashReport.getUserSceneTagId(app));
        // Bugly records the report on a thread of its own
        boolean javaCatch = false;
        boolean ours = false;
        // Polls every 100 ms for up to 10 s of wall time until both lines have been seen; the log
        // list is copied before each scan because another thread appends to it.
        for (long end = System.currentTimeMillis() + 10_000; !(javaCatch && ours) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("CrashReport"))) {
                // |= keeps a match once found, since each later round rescans the whole log.
                javaCatch |= item.msg.contains("CRASH TYPE: JAVA_CATCH");
                ours |= item.msg.contains("java.lang.IllegalStateException: config value unreadable");
            }
        }
        assertTrue("no caught-exception report", javaCatch);
        assertTrue("not our exception", ours);
        // No URI went through the replaced selector while the report was made.
        assertTrue(elsewhere.toString(), elsewhere.isEmpty());
    }
}
