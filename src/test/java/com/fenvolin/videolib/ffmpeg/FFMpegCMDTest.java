/*
 * Runs CMDRotate commands and waits for their result through Outcome, an IFFMpegCallback that
 * records either an output path or an error code. Outcome.await polls while idling the main
 * looper, so results posted to the main thread are delivered. One test checks a 90-degree
 * rotation's command text, then chains a 180-degree step with next and asMiddleCMD and expects a
 * fresh output file holding the input's bytes. The other starts from a missing input and expects
 * error 1 and no output.
 */
package com.fenvolin.videolib.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvolin.videolib.ffmpeg.cmd.CMDRotate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ffmpeg steps: a rotation builds its command and posts its output on success, a chained step
 * runs on the first one's output, and a missing input posts the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class FFMpegCMDTest {

    /**
     * Both fields are volatile, since a callback may set them on another thread while await reads
     * them on the test thread.
     */
    private static final class Outcome implements IFFMpegCallback {
        volatile String output;
        volatile Integer error;

        @Override
        public void onSuccess(String out) {
            output = out;
        }

        @Override
        public void onError(int ret) {
            error = ret;
        }

        /**
         * Checks every 10 ms for up to 40 seconds, idling the main looper each time so that posted
         * callbacks run. The wait ends on whichever field is set first.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 40000;
            while (output == null && error == null) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void aRotationAndAChainedOneEndWithTheLastOutput() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File in = new File(dir, "in.mp4");
        // Three known bytes, so the final output can be compared with them byte for byte.
        Files.write(in.toPath(), new byte[]{1, 2, 3});
        String out = new File(dir, "out.mp4").getPath();
        CMDRotate rotate = CMDRotate.newCMD(in.getPath(), out, 90);
        // The command copies the streams, sets rotate=90 on the first video stream, and overwrites
        // out with -y.
        assertEquals("ffmpeg -i " + in.getPath() + " -c copy -metadata:s:v:0 rotate=90 -y " + out, rotate.getValue());

        Outcome outcome = new Outcome();
        // asMiddleCMD(180) runs on the first step's output. The end result is a name like
        // out_<digits>.mp4 in the same folder.
        rotate.next(CMDRotate.asMiddleCMD(180)).run(outcome);
        outcome.await();
        assertNull(outcome.error);
        assertTrue(outcome.output.matches(".*/out_\\d+\\.mp4"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(outcome.output).toPath()));
    }

    @Test
    public void aMissingInputPostsTheFailure() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Outcome outcome = new Outcome();
        CMDRotate.newCMD(new File(dir, "none.mp4").getPath(), new File(dir, "x.mp4").getPath(), 90).run(outcome);
        outcome.await();
        // A missing input reports code 1 through onError, and onSuccess is never called.
        assertEquals(Integer.valueOf(1), outcome.error);
        assertNull(outcome.output);
    }
}
