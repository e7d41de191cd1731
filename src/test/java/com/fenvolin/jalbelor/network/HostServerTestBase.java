/*
 * Shared setup for the network tests. Before each test it clears thor, starts the host services
 * with settings(), keeps the returned VideoServer and signs the local user in; after each test it
 * stops the services. Helpers send requests through ApiExecManager or uploads through the
 * registered upload service, store what the callback received in small holders, and pump the main
 * looper with idleMainUntil until the callback reports completion. mp4() builds a minimal MP4
 * image in memory, so upload tests need no media files.
 */
package com.fenvolin.jalbelor.network;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.kdnetworkadapter.IUploadCallback;
import com.fenvolin.jalbelor.network.api.IFileUploadService;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorReset;
import com.jalnelix.server.VideoServer;
import com.qualator.framework.Framework;
import com.qualator.framework.HostServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the host's services as the host would (server on 127.0.0.1, thor pointed at it), signs
 * the local user in, and stops the server after each test.
 */
public abstract class HostServerTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected VideoServer server;

    @Before
    public void startHost() throws IOException {
        // Cleared before starting, so each test's HostServices.start sets thor up from scratch.
        ThorReset.clear();
        server = HostServices.start(context, settings());
        // the local user of the sign-in stand-in is one per process: sign in again
        ThorManager.getInstance().getAdapteeManager().getLogin().login(context, null);
    }

    @After
    public void stopHost() {
        HostServices.stop();
    }

    /**
     * A fresh Settings per test with reviewDelayMs set to 0. Subclasses that override this can
     * start from super.settings() to keep that value.
     */
    protected VideoServer.Settings settings() {
        VideoServer.Settings settings = new VideoServer.Settings();
        settings.reviewDelayMs = 0;
        return settings;
    }

    /** What a request's callback received. */
    protected static final class Reply {
        /**
         * Written by the callback on the main looper and read after idleMainUntil on the same
         * thread.
         */
        Object result;
        IRequestError error;
        boolean finished;

        /** The result, asserting the request did not fail. */
        Object ok() {
            // The assertion message carries the error code and message, and is null when there is
            // no error.
            assertNull(error == null ? null : error.getApiErrorCode() + " " + error.getErrorMsg(), error);
            return result;
        }

        JSONObject json() {
            // Throws ClassCastException when the reply is not a JSON object.
            return (JSONObject) ok();
        }
    }

    /** A request through ApiExecManager, waited for. */
    protected static Reply request(String scope, String method, String version, Map<String, ?> params)
            throws InterruptedException {
        Reply reply = new Reply();
        // Object as the type argument gives the callback the parsed JSON value unchanged, which
        // json() then casts.
        ApiExecManager.getInstance().asyncThorRequest(scope, method, version, params,
                new Callback.DefaultCommonCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        reply.result = result;
                    }

                    @Override
                    public void onFail(IRequestError error) {
                        reply.error = error;
                    }

                    @Override
                    public void onFinished() {
                        reply.finished = true;
                    }
                });
        idleMainUntil(() -> reply.finished);
        return reply;
    }

    /**
     * Asks for the first page of up to 20 videos on the given tab and returns mediaList.videos
     * from the reply.
     */
    protected static JSONArray list(int tab) throws InterruptedException {
        return request("media", "media.getMediaListByStatus", "3.0",
                params("page", 0, "pageSize", 20, "whichTab", tab)).json().getJSONObject("mediaList").getJSONArray("videos");
    }

    protected static int nums() throws InterruptedException {
        // null params sends the request with no parameters.
        return request("media", "video.nums", "1.0", null).json().getIntValue("nums");
    }

    /**
     * Alternating keys and values: params("page", 0, "pageSize", 20) gives {page=0, pageSize=20}.
     * An odd count throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps the last value.
     */
    protected static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** Uploads through the host's upload service; gives the server's reply. */
    protected JSONObject upload(File file) throws InterruptedException {
        String[] outcome = upload(context, file);
        // Fails with the upload's code and message when the upload reported an error.
        assertNull(outcome[1]);
        return JSONObject.parseObject(outcome[0]);
    }

    /** Uploads through the host's upload service; gives the server's reply and the error ("code message"), one of them null. */
    public static String[] upload(Context context, File file) throws InterruptedException {
        // Index 0 holds the server's reply, index 1 the error; only the one that was reported is
        // set.
        String[] outcome = new String[2];
        boolean[] done = new boolean[1];
        ((IFileUploadService) Framework.service("fileUpload_service")).uploadVideo(context, "material", file,
                new HashMap<>(), new IUploadCallback.IUploadVideoCallback() {
                    @Override
                    public void onSuccess(String result) {
                        outcome[0] = result;
                        done[0] = true;
                    }

                    @Override
                    public void onError(String code, String message) {
                        // The error is joined as code, a space, then the message.
                        outcome[1] = code + " " + message;
                        done[0] = true;
                    }
                });
        idleMainUntil(() -> done[0]);
        return outcome;
    }

    protected File videoFile(String name, int seconds) throws IOException {
        // Written to the cache dir; Files.write replaces any earlier file of the same name.
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), mp4(seconds));
        return file;
    }

    /**
     * A small MP4: ftyp, moov (mvhd with timescale 1000 and the duration, one trak with a tkhd
     * of 320x240), mdat.
     */
    protected static byte[] mp4(int seconds) {
        // 100 bytes is the full version 0 mvhd payload. Fields after the volume stay zero.
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0); // version 0, flags
        mvhd.putInt(0).putInt(0); // creation, modification
        // A timescale of 1000 units per second: 5 seconds gives a duration of 5000. seconds * 1000
        // overflows int above 2147483 seconds.
        mvhd.putInt(1000).putInt(seconds * 1000); // timescale, duration
        mvhd.putInt(0x00010000).putShort((short) 0x0100); // rate, volume
        // 84 bytes is the full version 0 tkhd payload.
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0x00000003);
        // Absolute puts at offsets 76 and 80 leave the position alone. 320 << 16 = 20971520 is
        // 320.0 in 16.16 fixed point.
        tkhd.putInt(76, 320 << 16).putInt(80, 240 << 16); // width, height (16.16)
        byte[] trak = box("trak", box("tkhd", tkhd.array()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.array()), trak));
        byte[] ftyp = box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        // The mdat holds 64 zero bytes of media data.
        return concat(ftyp, moov, box("mdat", new byte[64]));
    }

    private static byte[] box(String type, byte[] payload) {
        // ByteBuffer is big-endian by default, so the size field is written big-endian and counts
        // the 8-byte header: box("mdat", new byte[64]) is 72 bytes starting with 72. type must be
        // four ASCII characters, or the header no longer fits the buffer size.
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (callbacks are posted to it). */
    protected static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        // A 15-second wall-clock deadline.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the callbacks posted so far. The sleep gives background threads time to post
            // more, and the condition is checked before the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
