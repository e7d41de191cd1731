/*
 * Checks the two channel readers. VDV1Channel reads an encrypted channel and a plain build number
 * from META-INF/channel.data inside the app's package file; VDV2Channel is given the plain
 * application. setUp installs manifest meta-data values that differ from the file values, so each
 * test can tell which source answered. Each v1 test builds a small zip and hands it in through a
 * context whose package code path points at that zip.
 */
package com.jalnelix.android.lib.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * These markers frame the record: the start marker comes before the encrypted channel, the
     * channel-end marker comes before the build text, and the build-end marker closes the record.
     */
    private static final byte[] CHANNEL_START = {0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0x43, 0x4B, 0, 1};
    private static final byte[] CHANNEL_END = {4, 3, 0x43, 0x4B};
    private static final byte[] BUILD_END = {6, 5, 0x43, 0x4B};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The cache is static; clearing it makes each test read its own package file instead of a
        // value left by an earlier test.
        VDV1Channel.cache = null;
        Context app = RuntimeEnvironment.getApplication();
        // The meta-data put on the installed package info is what the reader falls back on when
        // the file data cannot be read.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        Bundle metaData = new Bundle();
        metaData.putString("KD_CHANNEL", "manifest_channel");
        metaData.putString("KD_BUILD_NUM", "77");
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Only getPackageCodePath is overridden, so the reader opens the given zip while every other
     * call goes to the application.
     */
    private Context packagedAs(File apk) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        };
    }

    /**
     * The classes.dex entry keeps the zip non-empty; a null channelData leaves out the channel
     * entry altogether.
     */
    private File apk(byte[] channelData) throws Exception {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
            if (channelData != null) {
                zip.putNextEntry(new ZipEntry("META-INF/channel.data"));
                zip.write(channelData);
            }
        }
        return apk;
    }

    /**
     * The channel is AES-encrypted with padding under a 16-byte key, the MD5 digest of a fixed
     * string, and the build is written as plain bytes. The reader must derive the same key to get
     * the channel text back.
     */
    private static byte[] channelData(String channel, String build) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("MD5").digest("3.0.1".getBytes()), "AES"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CHANNEL_START);
        out.write(cipher.doFinal(channel.getBytes()));
        out.write(CHANNEL_END);
        out.write(build.getBytes());
        out.write(BUILD_END);
        return out.toByteArray();
    }

    @Test
    public void v1ReadsChannelAndBuildFromThePackageFile() throws Exception {
        Context context = packagedAs(apk(channelData("store_a", "1203")));
        VDV1Channel channel = new VDV1Channel();
        assertEquals("store_a", channel.channel(context));
        assertEquals("1203", channel.build(context));
    }

    @Test
    public void v1WithoutChannelDataGivesTheDefaults() throws Exception {
        // With no channel entry, the reader returns fixed default strings, not the manifest
        // values.
        Context context = packagedAs(apk(null));
        assertEquals("default_channel", new VDV1Channel().channel(context));
        assertEquals("default_buildNum", new VDV1Channel().build(context));
    }

    @Test
    public void v1WithUnreadableChannelDataFallsBackToTheManifest() throws Exception {
        // The entry exists but contains none of the markers, so the manifest values from setUp are
        // used.
        Context context = packagedAs(apk("no markers here".getBytes()));
        assertEquals("manifest_channel", new VDV1Channel().channel(context));
        assertEquals("77", new VDV1Channel().build(context));
    }

    @Test
    public void v2ReadsThroughTheChannelLibrary() {
        Context app = RuntimeEnvironment.getApplication();
        // Given the plain application, the v2 reader returns the manifest values set in setUp.
        assertEquals("manifest_channel", new VDV2Channel().channel(app));
        assertEquals("77", new VDV2Channel().build(app));
    }
}
