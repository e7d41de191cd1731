package com.fenvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;
import android.util.AndroidRuntimeException;

import com.fenvolin.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePathUtilTest {

    /** Job: the app's private dirs, and which paths count as private. */
    @Test
    public void privateDirsAndPrivateFiles() {
        Application app = RuntimeEnvironment.getApplication();
        Globals.init(app, false);

        // the overloads without a context use the application handed to Globals
        assertEquals(new File(app.getExternalFilesDir(null), "Movies").getAbsolutePath(),
                FilePathUtil.getExternalPrivateFilesDir("Movies"));

        // anything under the internal or external app root, not only under files/
        assertTrue(FilePathUtil.isPrivateFile(new File(app.getCacheDir(), "a.jpg").getPath()));
        assertTrue(FilePathUtil.isPrivateFile(new File(app.getExternalFilesDir("Movies"), "b.mp4").getPath()));
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "c.jpg");
        assertFalse(FilePathUtil.isPrivateFile(shared.getPath()));
    }

    @Test
    public void withoutInitADebugBuildSaysSo() {
        Globals.init(null, true);
        try {
            FilePathUtil.getInternalPrivateDir();
            fail("no application, no error");
        } catch (AndroidRuntimeException expected) {
            assertTrue(expected.getMessage().contains("Globals.init()"));
        }
    }
}
