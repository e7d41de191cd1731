/*
 * Preloads part of a 600 KiB body from LocalHttpServer through ExoPreload and PreloadManager, then
 * checks what reaches CacheInstance's cache, with the preload size set to 128 KiB. The first test
 * starts preloading from an Intent and checks both the HTTP range requested and the cached part.
 * The second shows that a repeated preload extends the cached bytes and that clearCache removes
 * them. Preloading finishes off the test thread, so results are polled through waitForCachedBytes.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preload through ExoPreload/PreloadManager into CacheInstance's cache, from a local server. */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // 128 * 1024 = 131072 bytes, which is why the first request is bytes=0-131071 and the
        // cached part ends at 131072.
        PreloadManager.setPreloadSize(128 * 1024);
    }

    @After
    public void tearDown() {
        server.close();
        CacheInstance.clearCache();
    }

    @Test
    public void preloadFromIntentCachesTheFirstBytes() throws Exception {
        String url = server.url("/v/clip.mp4", new byte[600 * 1024]);
        assertFalse(PreloadManager.isCached(context, url));

        // The address travels in the "videoUrl" extra.
        new ExoPreload().preloadWithIntent(new Intent().putExtra("videoUrl", url), context);

        Map<String, String> info = waitForCachedBytes(url, 128 * 1024);
        assertTrue(PreloadManager.isCached(context, url));
        // The cached part's end is exclusive: 0 to 131072 covers the same 131072 bytes as the
        // inclusive HTTP range 0-131071.
        assertEquals("[{\"start\":0,\"end\":131072}]", info.get("cachePart"));
        assertEquals("/v/clip.mp4 bytes=0-131071", server.requests.get(0));
    }

    @Test
    public void secondPreloadExtendsWhatIsCachedAndClearCacheDropsIt() throws Exception {
        String url = server.url("/v/long.mp4", new byte[600 * 1024]);
        PreloadManager.preload(context, url);
        waitForCachedBytes(url, 128 * 1024);

        // 128K cached, not more than the preload size: the next preload asks for 128K beyond them
        PreloadManager.preload(context, url);
        waitForCachedBytes(url, 256 * 1024);

        PreloadManager.clearCache(context, url);
        assertFalse(PreloadManager.isCached(context, url));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), until alreadyCachedBytes equals bytes
     * exactly; a count that overshoots fails just as a slow one does.
     */
    private Map<String, String> waitForCachedBytes(String url, long bytes) throws InterruptedException {
        Map<String, String> info = null;
        for (int i = 0; i < 200; i++) {
            info = PreloadManager.getCacheInformation(context, url);
            if (info != null && String.valueOf(bytes).equals(info.get("alreadyCachedBytes"))) {
                return info;
            }
            Thread.sleep(25);
        }
        // The message carries the last information read and the server's request log, to show
        // where preloading stopped.
        throw new AssertionError("not cached: " + info + " requests " + server.requests);
    }
}
