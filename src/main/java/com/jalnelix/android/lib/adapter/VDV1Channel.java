/*
 * Reads the channel and build number from the META-INF/channel.data entry inside the app's own
 * package file, caching the raw entry text in a static field so the archive is opened once after a
 * successful read. Both values are cut out of that text between byte markers: the channel section
 * is decrypted through SafeUtil, while the build number is returned as it stands. When cutting
 * fails, each value falls back to manifest meta-data (KD_CHANNEL or KD_BUILD_NUM) and then to a
 * fixed default string; when the entry cannot be read at all, the fixed default is returned
 * directly.
 */
package com.jalnelix.android.lib.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.geili.fenvolin.util.SafeUtil;
import com.jalnelix.android.lib.adaptee.Channel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * V1的渠道获取：从apk的META-INF/channel.data中读取渠道号和buildNum，
 * 读取失败时退化到manifest中设置的值
 */
public final class VDV1Channel implements Channel {

    private static final String TAG = "Jalnelix.V1Channel";

    /* 渠道号开始标志 */
    private static final byte[] CHANNEL_TAG_START = new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x02, 0x01, 0x43, 0x4B,
            0x00, 0x01
    };

    /* 渠道号结束标志 */
    private static final byte[] CHANNEL_TAG_END = new byte[]{
            0x04, 0x03, 0x43, 0x4B
    };

    /* buildNum开始标志 */
    private static final byte[] BUILDNUM_TAG_START = new byte[]{
            0x04, 0x03, 0x43, 0x4B
    };

    /* buildNum结束标志 */
    private static final byte[] BUILDNUM_TAG_END = new byte[]{
            0x06, 0x05, 0x43, 0x4B
    };

    /**
     * Static and shared by every instance and by both channel and build; it is set only after a
     * successful read, so a missing entry or a read error is retried on every call.
     */
    static String cache = null;

    @Override
    public String channel(Context context) {
        return getChannel(context);
    }

    private static String getChannel(Context context) {
        // 入参检查
        if (context == null) {
            // A null context or unreadable entry gives "default_channel" directly, without
            // consulting the manifest; only an exception while cutting or decrypting reaches
            // getDefaultAppChannel.
            return "default_channel";
        }
        String channel = null;
        try {
            channel = getCachedContent(context.getPackageCodePath());
            if (channel == null) {
                return "default_channel";
            }

            // ISO-8859-1 maps each byte to exactly one char and back, so the byte markers can be
            // found with indexOf and the cut substring turns back into the original bytes.
            String start = new String(CHANNEL_TAG_START, "ISO-8859-1");
            int s = channel.indexOf(start);
            String end = new String(CHANNEL_TAG_END,
                    "ISO-8859-1");
            // The first start marker and the last end marker bound the payload; if the end is
            // found before the start, substring throws and the catch falls back to the manifest.
            int e = channel.lastIndexOf(end);
            byte[] tmp = channel.substring(s + start.length(), e).getBytes(
                    "ISO-8859-1");
            // The decrypted bytes are turned into text with the platform default charset, not
            // ISO-8859-1.
            channel = new String(SafeUtil.decryptRequestData(context, tmp,
                    "3.0.1"));
        } catch (Exception ex) {
            Log.i(TAG, "obtain app channel error");
            // 获取apk的渠道号出现异常，此时退化到manifest中设置的渠道号，保证程序可以继续执行
            return getDefaultAppChannel(context);
        }
        return channel;
    }

    private static String getDefaultAppChannel(Context context) {
        if (context == null) {
            return "default_channel";
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ainfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ainfo.metaData;
            if (b != null) {
                String channel = b.getString("KD_CHANNEL");
                if (!TextUtils.isEmpty(channel)) {
                    return channel;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "obtain app channel error");
        }


        return "default_channel";
    }

    @Override
    public String build(Context context) {
        return getBuild(context);
    }

    private static String getBuild(Context context) {
        // 入参检查
        if (context == null) {
            return "default_buildNum";
        }
        String buildNum = null;
        try {
            String buildNumInfo = getCachedContent(context.getPackageCodePath());
            if (buildNumInfo == null) {
                return "default_buildNum";
            }

            String start = new String(BUILDNUM_TAG_START, "ISO-8859-1");
            // lastIndexOf is used for the start marker because the same bytes also close the
            // channel section, so the last occurrence is the one directly before the build number.
            int s = buildNumInfo.lastIndexOf(start);
            String end = new String(BUILDNUM_TAG_END,
                    "ISO-8859-1");
            int e = buildNumInfo.lastIndexOf(end);
            buildNum = buildNumInfo.substring(s + start.length(), e);
        } catch (Throwable ex) {
            buildNum = getDefaultBuildNum(context);
        }

        return buildNum;
    }

    /**
     * 读取apk中META-INF/channel.data的内容（按ISO-8859-1解码），读取成功后缓存
     */
    public static String getCachedContent(String path) {
        // Returns the cached text without checking path, so a later call with a different path
        // still gets the first file's content.
        if (cache != null) {
            return cache;
        }
        String ret = null;
        JarFile jarFile = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            jarFile = new JarFile(path);
            ZipEntry channel = jarFile.getEntry("META-INF/channel.data");
            if (channel != null) {
                inputStream = jarFile.getInputStream(channel);
                if (inputStream != null) {
                    outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // Copies the entry in 1024-byte chunks until read returns -1, then decodes all
                    // bytes as ISO-8859-1 so the marker bytes survive unchanged.
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    ret = new String(outputStream.toByteArray(), "ISO-8859-1");
                    cache = ret;
                }
            }
        } catch (Throwable ex) {
            // 读取失败时返回null
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (null != jarFile) {
                try {
                    jarFile.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the KD_BUILD_NUM manifest value when it is present and non-empty; a null package
     * manager, a lookup failure or an empty value gives "default_buildNum".
     */
    private static String getDefaultBuildNum(Context context) {
        if (context == null) {
            return "default_buildNum";
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return "default_buildNum";
            }
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = info.metaData;
            if (metaData != null) {
                String buildNum = metaData.getString("KD_BUILD_NUM");
                if (!TextUtils.isEmpty(buildNum)) {
                    return buildNum;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "default_buildNum";
    }
}
