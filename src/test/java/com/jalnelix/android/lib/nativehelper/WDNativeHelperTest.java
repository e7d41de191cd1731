/*
 * Checks WDNativeHelper.loadLibrary against a package built on the fly: a zip holding a real
 * shared library of the host JVM under a chosen entry name. The last argument, a lambda of
 * context, ABI and name, supplies the package path. The first test shows the library is unpacked
 * into the app files folder under a name carrying the given number, then loaded, and later found
 * again with no package at all. The second shows that a package without the entry yields false and
 * leaves no file.
 */
package com.jalnelix.android.lib.nativehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WDNativeHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A real shared library of this machine, so that System.load can take the extracted copy. */
    private static final File NATIVE_LIBRARY = new File(System.getProperty("java.home"), "lib/libzip.so");

    /**
     * Writes a new temp zip with one entry of the given name holding libzip.so's bytes, laid out
     * like a package's lib folder.
     */
    private File packageWith(String entry) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(Files.readAllBytes(NATIVE_LIBRARY.toPath()));
        }
        return apk;
    }

    @Test
    public void libraryIsExtractedFromThePackageCheckedAndLoaded() throws Exception {
        // The entry path uses the first supported ABI in lower case, so its name matches this
        // device.
        File apk = packageWith("lib/" + Build.SUPPORTED_ABIS[0].toLowerCase() + "/libdemo.so");
        assertTrue(WDNativeHelper.loadLibrary(context, "demo", 3, (c, abi, name) -> apk.getPath()));

        // The unpacked file name joins lib, the library name, bk and the number 3 into
        // libdemobk3.so.
        File extracted = new File(context.getFilesDir(), "libdemobk3.so");
        assertArrayEquals(Files.readAllBytes(NATIVE_LIBRARY.toPath()), Files.readAllBytes(extracted.toPath()));
        // the extracted copy is reused
        assertTrue(WDNativeHelper.loadLibrary(context, "demo", 3, (c, abi, name) -> null));
    }

    @Test
    public void packageWithoutTheLibraryLoadsNothing() throws Exception {
        File apk = packageWith("lib/mips/libother.so");
        // The package holds only a mips entry under another name, so nothing matches and no
        // libdemobk4.so is written.
        assertFalse(WDNativeHelper.loadLibrary(context, "demo", 4, (c, abi, name) -> apk.getPath()));
        assertFalse(new File(context.getFilesDir(), "libdemobk4.so").exists());
    }
}
