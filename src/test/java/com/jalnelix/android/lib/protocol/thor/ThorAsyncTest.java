/*
 * Checks ThorManager.executeAPIAsync against the mock server from ThorServerTestBase. A JSON body
 * is parsed into Clip, and an HTTP 500 becomes a ThorException. The callback runs on the main
 * looper's thread unless setCallbackOnUI(false) is set. The callback stores its result and thread
 * in atomic fields and sets finished in onFinished; each test idles the main looper until that
 * flag is set, so main-thread deliveries can run before the checks.
 */
package com.jalnelix.android.lib.protocol.thor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThorAsyncTest extends ThorServerTestBase {

    /**
     * Holds the parsed Clip or the ThorException, whichever callback fired; each test casts it by
     * the outcome it expects.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();
    /**
     * The thread onSuccess or onFailure ran on, compared with the main looper's thread.
     */
    private final AtomicReference<Thread> thread = new AtomicReference<>();
    /**
     * Starts false; onFinished flips it, which ends each wait.
     */
    private final AtomicReference<Boolean> finished = new AtomicReference<>(false);

    private ThorCallback<Clip> callback() {
        return new ThorCallback<Clip>() {
            @Override
            public void onSuccess(ThorStatus status, Clip response) {
                thread.set(Thread.currentThread());
                outcome.set(response);
            }

            @Override
            public void onFailure(ThorException exception) {
                thread.set(Thread.currentThread());
                outcome.set(exception);
            }

            @Override
            public void onFinished() {
                finished.set(true);
            }
        };
    }

    @Test
    public void successReachesTheCallbackOnTheMainThreadParsedIntoItsType() throws Exception {
        // A status code of 0 with a result object is the success shape; the result's fields map
        // onto Clip's vid and size.
        server.enqueue(new MockResponse().setBody(
                "{\"status\":{\"code\":0},\"result\":{\"vid\":\"v2\",\"size\":5}}"));

        ThorManager.getInstance().executeAPIAsync(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0"), callback());
        idleMainUntil(finished::get);

        assertEquals("v2", ((Clip) outcome.get()).vid);
        // No setCallbackOnUI call was made, yet the callback ran on the main thread: that is the
        // builder's behaviour when not told otherwise.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void failureReachesTheCallbackOnTheWorkerWhenNotAskedForTheMainThread() throws Exception {
        // A 500 reply with no body, which the failure reports as HTTP_ERROR_STATUS_CODE.
        server.enqueue(new MockResponse().setResponseCode(500));

        ThorManager.getInstance().executeAPIAsync(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0").setCallbackOnUI(false), callback());
        idleMainUntil(finished::get);

        assertEquals(ThorCode.HTTP_ERROR_STATUS_CODE.getCode(), ((ThorException) outcome.get()).getCode());
        assertNotSame(Looper.getMainLooper().getThread(), thread.get());
    }

    /** A lifecycle callback given only its result type has no owner to outlive: it hears the result. */
    @Test
    public void aLifecycleCallbackWithOnlyItsTypeHearsTheResult() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"status\":{\"code\":0},\"result\":{\"vid\":\"v3\",\"size\":5}}"));

        ThorManager.getInstance().executeAPIAsync(ThorBuilder.newThorBuilder()
                .setScope("video").setName("query").setVersion("1.0"), new ThorLifecycleCallback<Clip>(Clip.class) {
            @Override
            public void onSuccessWithLifecycle(ThorStatus status, Clip response) {
                outcome.set(response);
            }

            @Override
            public void onFailureWithLifecycle(ThorException exception) {
                outcome.set(exception);
            }

            @Override
            public void onFinishedWithLifecycle() {
                finished.set(true);
            }
        });
        // Waiting on the same flag shows that onFinishedWithLifecycle is called too.
        idleMainUntil(finished::get);

        assertEquals("v3", ((Clip) outcome.get()).vid);
    }
}
