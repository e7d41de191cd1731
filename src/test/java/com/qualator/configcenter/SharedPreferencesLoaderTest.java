/*
 * Checks SharedPreferencesLoader against values written through its static syncWriteSPValue, with
 * MMKV and ThorManager initialized before each test. Asynchronous loads return Futures that
 * complete off the main thread. Each value is parsed from JSON into a given class, or left as the
 * raw string when the class is null, and reaches the listener only when the main looper runs. A
 * second store covers the synchronous load, listing all keys and clearing them.
 */
package com.qualator.configcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.tencent.mmkv.MMKV;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesLoaderTest {

    /**
     * Target for JSON parsing: the public field maxSeconds is filled from the stored object's key
     * of the same name.
     */
    public static class Limits {
        public int maxSeconds;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferencesLoader loader = new SharedPreferencesLoader();

    @Before
    public void setUp() {
        MMKV.initialize(app);
        ThorManager.getInstance().init(app, ThorConfiguration.newBuilder()
                .appKey("key").appSecret("secret").encryptKey("00112233445566778899aabbccddeeff").build());
    }

    @Test
    public void valuesLoadOnAWorkerAndReachTheListenerOnTheMainThread() throws Exception {
        assertTrue(SharedPreferencesLoader.syncWriteSPValue("video", "limits", "{\"maxSeconds\":60}"));
        List<Object> heard = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        OnValueLoadedListener<Object> listener = value -> {
            heard.add(value);
            threads.add(Thread.currentThread());
        };

        Future<Limits> limits = loader.loadPreferencesValue(app, "video", "limits", Limits.class, listener);
        Future<Object> raw = loader.loadPreferencesValue(app, "video", "limits", null, listener);
        // Both futures complete within 5 s while the main looper never runs, so the loading itself
        // happens off the main thread.
        assertEquals(60, limits.get(5, TimeUnit.SECONDS).maxSeconds);
        assertEquals("{\"maxSeconds\":60}", raw.get(5, TimeUnit.SECONDS));
        // Both values are already loaded, yet the listener has not run: its calls wait in the main
        // looper's queue.
        assertTrue("nothing is heard before the main thread runs", heard.isEmpty());

        // Running the main looper delivers both results; the first one heard is the parsed Limits,
        // in the order the loads were made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        assertEquals(60, ((Limits) heard.get(0)).maxSeconds);
        // The second delivery runs on the main looper's own thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }

    @Test
    public void storesAreListedAndCleared() {
        SharedPreferencesLoader.syncWriteSPValue("store", "a", "1");
        SharedPreferencesLoader.syncWriteSPValue("store", "b", "2");
        // Two keys written, two entries listed.
        assertEquals(2, loader.loadAllPreferences(app, "store").size());
        // Without a listener the same method returns the value directly, here the string "2".
        assertEquals("2", loader.loadPreferencesValue(app, "store", "b", String.class));

        assertTrue(loader.cleanAll(app, "store"));
        // After cleanAll, both the listing and a single value come back null rather than empty.
        assertNull(loader.loadAllPreferences(app, "store"));
        assertNull(loader.loadPreferencesValue(app, "store", "b", String.class));
    }
}
