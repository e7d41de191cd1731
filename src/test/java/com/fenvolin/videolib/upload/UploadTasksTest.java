/*
 * Drives ChunkUploadTask and WholeUploadTask against the local server from HostServerTestBase,
 * with listener callbacks observed on the main thread. The first test runs four parts of a
 * ten-byte file one after another on the test thread, then runs one more part with the user id
 * cleared. The second test points the upload host at a socket that accepts the connection but
 * never answers, then cancels the upload while it is blocked.
 */
package com.fenvolin.videolib.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvolin.jalbelor.network.HostServerTestBase;
import com.fenvolin.videolib.FileUtils;
import com.fenvolin.videolib.VHelper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upload tasks against the server replacement: a file sent in parts (the last one short),
 * a part the server refuses, and a whole upload cancelled while it waits for its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTasksTest extends HostServerTestBase {

    /**
     * Counts the callbacks so the tests can wait until a given number of parts have succeeded or
     * failed.
     */
    private static final class Heard extends DefaultUploadChunkListener {
        int ok;
        int failed;

        @Override
        public void onSuccess(ChunkUploadTask task) {
            ok++;
        }

        @Override
        public void onFail(ChunkUploadTask task) {
            failed++;
        }
    }

    /**
     * Every part shares the same upload key and id; only the index and the byte offset change.
     */
    private static FileChunk chunk(int index, long offset) {
        FileChunk chunk = new FileChunk();
        chunk.uploadKey = "k1";
        chunk.uploadId = "u1";
        chunk.index = index;
        chunk.offset = offset;
        return chunk;
    }

    /**
     * The sign-in values are static, and the first test clears USER_ID, so they are set again
     * before each test.
     */
    @Before
    public void signedIn() {
        VHelper.USER_ID = "local_user";
        VHelper.TOKEN = "token";
    }

    @Test
    public void aFileGoesInPartsAndTheLastIsShort() throws Exception {
        File file = new File(context.getCacheDir(), "parts.mp4");
        byte[] bytes = new byte[10];
        Arrays.fill(bytes, (byte) 7);
        Files.write(file.toPath(), bytes);
        Heard heard = new Heard();
        // With a part size of 4 over 10 bytes, offsets 0 and 4 are full parts, offset 8 covers
        // only bytes 8 and 9, and offset 12 starts past the end of the file.
        FileChunk last = chunk(2, 8);
        for (FileChunk part : new FileChunk[]{chunk(0, 0), chunk(1, 4), last, chunk(3, 12)}) {
            new ChunkUploadTask(file, part, 4, heard).run();
        }
        // The wait ends once three parts have succeeded; the part at offset 12 is not among them.
        idleMainUntil(() -> heard.ok == 3);
        // The task sets md5 on the part from the bytes it actually read, which are just the two
        // bytes {7, 7}.
        assertEquals(FileUtils.md5(new byte[]{7, 7}), last.md5);

        // With an empty user id, the next part is reported through onFail rather than onSuccess.
        VHelper.USER_ID = "";
        new ChunkUploadTask(file, chunk(0, 0), 4, heard).run();
        idleMainUntil(() -> heard.failed == 1);
    }

    @Test
    public void aCancelledWholeUploadStopsWaiting() throws Exception {
        File file = videoFile("whole.mp4", 2);
        String saved = VHelper.UPLOAD_HOST;
        // Port 0 lets the system pick a free port; the socket accepts the connection but never
        // writes a reply, so the task blocks waiting for one.
        try (ServerSocket silent = new ServerSocket(0)) {
            VHelper.UPLOAD_HOST = "http://127.0.0.1:" + silent.getLocalPort();
            Exception[] failure = new Exception[1];
            JSONObject[] done = new JSONObject[1];
            WholeUploadTask task = new WholeUploadTask(file, new IUploadCallback() {
                @Override
                public void onFail(int from, Exception e) {
                    failure[0] = e;
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onComplete(JSONObject object) {
                    done[0] = object;
                }
            });
            Thread upload = new Thread(task);
            upload.start();
            // accept returns only after the task has connected, so the cancel below lands while
            // the request is in flight; if the task never connects, accept throws after 10 s.
            silent.setSoTimeout(10000);
            silent.accept();
            long end = System.currentTimeMillis() + 5000;
            // cancel() is retried every 10 ms for up to 5 s until it reports true.
            while (!task.cancel()) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            // The bounded join followed by the isAlive check shows that cancelling released the
            // blocked worker thread.
            upload.join(5000);
            assertTrue(!upload.isAlive());
            // The cancelled upload reaches the callback as a failure, and onComplete is never
            // called.
            idleMainUntil(() -> failure[0] != null);
            assertNull(done[0]);
        } finally {
            // The upload host is static, so it is restored even if an assertion fails.
            VHelper.UPLOAD_HOST = saved;
        }
    }
}
