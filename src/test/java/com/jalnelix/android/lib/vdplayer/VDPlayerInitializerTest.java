/*
 * Calls VDPlayerInitializer.init with player settings and a player config stored in ConfigCenter,
 * then checks what init sets up. That covers the default view config, the CloudConfig values read
 * from the store, tracking of the current Activity, and a Nav hook that records click time and
 * preloads the start of a video from a local HTTP server. Each request's Range header is recorded
 * so the preload size can be read back. tearDown clears the static state of the initializer,
 * cache, CloudConfig and view config so the next test starts without it.
 */
package com.jalnelix.android.lib.vdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvolin.nav.Nav;
import com.jalnelix.android.lib.vdplayer.exo.CacheInstance;
import com.jalnelix.android.lib.vdplayer.utils.CloudConfig;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView;
import com.jalnelix.sdkmanager.api.SdkManager;
import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.qualator.configcenter.ConfigCenter;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VDPlayerInitializer.init as the plug-in's start calls it, with the host's config in ConfigCenter. */
@RunWith(RobolectricTestRunner.class)
public class VDPlayerInitializerTest {

    private static final String KEY = "playerSDKConfig";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String videoUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path answers 200 with 1 MiB of zero bytes and ignores the Range, so only the
        // recorded header tells how much the preload asked for.
        server.createContext("/", exchange -> {
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            byte[] body = new byte[1024 * 1024];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException ignored) {
                // the preload stops reading once it has its bytes
            }
        });
        server.start();
        videoUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/clip.mp4";
        SdkManager.getInstance().setContext(app);
        // the plug-in's start brings up thor, whose JSON converter reads the config, before the player
        ThorManager.getInstance().init(app, ThorConfiguration.newBuilder()
                .appKey("key").appSecret("secret").encryptKey("00112233445566778899aabbccddeeff").build());
    }

    @After
    public void tearDown() {
        VDPlayerInitializer.unInit();
        VDPlayerInitializer.iPreload = null;
        server.stop(0);
        CacheInstance.clearCache();
        CloudConfig.getInstance().setReleaseAsync(false);
        CloudConfig.getInstance().getPreloadPlayerPages().clear();
        VDVideoView.Config.setDefault(null);
    }

    @Test
    public void initReadsConfigAndRegistersNavAndLifecycleListeners() throws Exception {
        ConfigCenter.getInstance().putConfig(app, KEY,
                "{\"player_release_async\":true,\"preload_media_player_pages\":[\"FeedPage\",\"\"]}");

        VDPlayerInitializer.init(VDVideoView.Config.createDefault()
                .setPlayerType(VDVideoView.PlayerType.EXO_PLAYER).setLooping(true));
        // the config is read from the store on a worker and handed over on the main thread
        for (int i = 0; i < 200 && !CloudConfig.getInstance().releaseAsync(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // every new view starts from the config given to init
        assertEquals(VDVideoView.PlayerType.EXO_PLAYER, VDVideoView.Config.createDefault().getPlayerType());
        assertTrue(VDVideoView.Config.createDefault().isLooping());
        assertTrue(CloudConfig.getInstance().releaseAsync());
        assertEquals(Collections.singleton("FeedPage"), CloudConfig.getInstance().getPreloadPlayerPages());
        waitForPreload();

        // Creating an Activity is enough for the lifecycle listener to record its simple class
        // name and keep a weak reference to it.
        Activity page = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals("Activity", VDPlayerInitializer.curPage);
        assertEquals(page, VDPlayerInitializer.activityWeakReference.get());

        // The click time travels as a string extra and is read back as a long keyed by the video
        // address.
        Intent toVideo = new Intent().putExtra("videoUrl", videoUrl).putExtra(Statistic.KEY_CLICK_TIME, "4242");
        assertTrue(Nav.beforeNavTo(toVideo));
        assertEquals(4242L, Statistic.getClickTime(videoUrl));
        waitForRequests(1);
        // The range is inclusive: 0 to 131071 is 131072 bytes, which is 128 KiB.
        assertEquals("bytes=0-131071", ranges.get(0));
    }

    @Test
    public void configUpdatesSetPreloadSizeInKbAndCanTurnPreloadOff() throws Exception {
        VDPlayerInitializer.init(VDVideoView.Config.createDefault());
        waitForPreload();
        Intent toVideo = new Intent().putExtra("videoUrl", videoUrl);

        // player_preload_cache_size is in KiB: 256 × 1024 = 262144 bytes, so the range ends at
        // 262143.
        ConfigCenter.getInstance().putConfig(app, KEY, "{\"player_preload_cache_size\":256}");
        shadowOf(Looper.getMainLooper()).idle();
        Nav.beforeNavTo(toVideo);
        waitForRequests(1);
        assertEquals("bytes=0-262143", ranges.get(0));

        ConfigCenter.getInstance().putConfig(app, KEY, "{\"player_close_preload\":true}");
        // An update under another key must not touch the player settings, so preloading stays off
        // despite that key's false flag.
        ConfigCenter.getInstance().putConfig(app, "otherConfig", "{\"player_close_preload\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        // beforeNavTo still returns true with preload off. The new ?b address rules out a cache
        // hit, and after 300 ms the request count is still 1.
        assertTrue(Nav.beforeNavTo(new Intent().putExtra("videoUrl", videoUrl + "?b")));
        Thread.sleep(300);
        assertEquals(1, ranges.size());

        // an update without the close flag turns preloading back on
        ConfigCenter.getInstance().putConfig(app, KEY, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Nav.beforeNavTo(new Intent().putExtra("videoUrl", videoUrl + "?c"));
        waitForRequests(2);
    }

    /**
     * init sets iPreload asynchronously, so this waits up to about 2 seconds for it to be set.
     */
    private static void waitForPreload() throws InterruptedException {
        for (int i = 0; i < 200 && VDPlayerInitializer.iPreload == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("ExoPreload loaded by name", VDPlayerInitializer.iPreload);
    }

    /**
     * Polls for up to 4 seconds, then asserts the exact count, so an extra request also fails the
     * test.
     */
    private void waitForRequests(int count) throws InterruptedException {
        for (int i = 0; i < 200 && ranges.size() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, ranges.size());
    }
}
