/*
 * Checks VExecutorManager's executors. Each kind names its threads after itself, and main() posts
 * work to the Android main looper. The shared io pool survives shutdown() but is replaced after
 * shutdownNow(), and its thread count is capped by initThreadLimit. That limit is static, so the
 * test that lowers it resets it in a finally block.
 */
package com.jalnelix.android.lib.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VExecutorManagerTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own manager.
     */
    private final VExecutorManager manager = new VExecutorManager(2);

    private static String threadNameOf(ExecutorService executor) throws Exception {
        // Runs a task that returns its own thread name; the 5 s bound keeps a dead pool from
        // hanging the test.
        return executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void eachKindRunsWorkOnItsOwnNamedThreads() throws Exception {
        assertTrue(threadNameOf(manager.computation()).matches("Computation-\\d+-thread"));
        assertTrue(threadNameOf(manager.io()).matches("IO-\\d+-thread"));
        assertTrue(threadNameOf(manager.single()).matches("SingleThread-\\d+-thread"));
        assertTrue(threadNameOf(manager.newThread()).matches("NewThread-\\d+-thread"));

        String[] ranOn = new String[1];
        manager.main().execute(() -> ranOn[0] = Thread.currentThread().getName());
        // main() only posts the task; idling Robolectric's main looper runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread().getName(), ranOn[0]);
    }

    @Test
    public void sharedPoolIgnoresShutdownAndIsRebuiltAfterShutdownNow() throws Exception {
        ExecutorService io = manager.io();
        // shutdown() on the shared pool leaves it running, and io() returns the same instance.
        io.shutdown();
        assertSame(io, manager.io());
        assertFalse(io.isShutdown());

        // shutdownNow() does stop the pool, and the next io() call builds a new one whose threads
        // still carry the IO- prefix.
        io.shutdownNow();
        ExecutorService rebuilt = manager.io();
        assertNotSame(io, rebuilt);
        assertTrue(threadNameOf(rebuilt).startsWith("IO-"));
    }

    @Test
    public void ioGrowsToItsLimitThenBuffers() throws Exception {
        // The second argument, 3, is the io thread cap this test relies on.
        VExecutorManager.initThreadLimit(300, 3);
        try {
            ExecutorService io = manager.io();
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch started = new CountDownLatch(3);
            Set<String> threads = Collections.synchronizedSet(new HashSet<>());
            // Five tasks share three threads: the first three block on release, and the other two
            // can only run after release frees a thread.
            CountDownLatch done = new CountDownLatch(5);
            for (int i = 0; i < 5; i++) {
                io.execute(() -> {
                    threads.add(Thread.currentThread().getName());
                    started.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                    done.countDown();
                });
            }
            // three run at once, without waiting for each other
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // After release, the three running tasks finish and the two waiting ones run on those
            // same threads, so exactly three distinct names are seen.
            release.countDown();
            assertTrue("buffered tasks run too", done.await(5, TimeUnit.SECONDS));
            assertEquals(3, threads.size());
        } finally {
            // The static limit is reset even if an assertion failed, so later tests are not left
            // with a cap of 3.
            VExecutorManager.initThreadLimit(300, 100);
        }
    }
}
