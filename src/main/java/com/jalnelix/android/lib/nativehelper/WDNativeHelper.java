/*
 * Loads a native library, trying in turn the system loader, a copy extracted on an earlier run,
 * and finally a fresh extraction of lib/<abi>/lib<name>.so from the APK or a provider-supplied
 * archive. ABIs are tried in a fallback order built from the device's primary ABI. Each extraction
 * is checked against the archive entry's stored CRC32 and then loaded by absolute path. All steps
 * share one file in the app's files directory, whose name is built from the library name and
 * verifyCode. A stale copy of that file is deleted before it is rewritten, and after a failed
 * extraction or load.
 */
package com.jalnelix.android.lib.nativehelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WDNativeHelper {
    /**
     * ABI directory names as they appear under lib/ in the archive; cpuType lowercases the
     * reported ABI, which is then compared case-insensitively against these.
     */
    private static final String ARMEABI = "armeabi";
    private static final String ARMEABI_V7A = "armeabi-v7a";
    private static final String ARM64_V8A = "arm64-v8a";
    private static final String X86 = "x86";
    private static final String X86_64 = "x86_64";
    private static final String MIPS = "mips";
    private static final String MIPS64 = "mips64";

    /**
     * Same as the four-argument overload with no provider, so the archive is the installed APK's
     * sourceDir.
     */
    public static boolean loadLibrary(Context context, String libraryName, int verifyCode) {
        return loadLibrary(context, libraryName, verifyCode, null);
    }

    /***
     @param context
     @param libraryName libxxx.so    xxx name
     @param verifyCode  version suffix used in the extracted file name
     @return loadLibrary suc
     */
    public static boolean loadLibrary(Context context, String libraryName, int verifyCode, WDApkProvider apkProvider) {
        boolean isSuc = false;
        try {
            // Any Throwable, including UnsatisfiedLinkError, is caught here so the fallback paths
            // below still run.
            System.loadLibrary(libraryName);
            isSuc = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (isSuc) {
            return true;
        }

        // Reuses a copy extracted earlier under the same verifyCode; if loading it fails, the file
        // is deleted so a fresh extraction can replace it. A new verifyCode changes the file name
        // (name foo, code 3 gives libfoobk3.so), so an older copy is not found at all.
        if (isExist(context, libraryName, verifyCode)) {
            isSuc = loadUnzipSo(context, libraryName, verifyCode);
            if (isSuc) {
                return true;
            }
            removeSoIfExit(context, libraryName, verifyCode);
        }


        String cpuInfo = cpuType();
        Log.e("WDNativeHelper", "" + "cpu type:" + cpuInfo);

        // Candidate lib/ subdirectories, most specific first; e.g. arm64-v8a tries arm64-v8a, then
        // armeabi-v7a, then armeabi. An ABI matched by no branch leaves the list empty, the loop
        // does nothing and false is returned.
        List<String> unZipLibraryPathList = new ArrayList<>();
        if (cpuInfo.equalsIgnoreCase(MIPS)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(MIPS);
        } else if (cpuInfo.equalsIgnoreCase(MIPS64)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(MIPS64);
            unZipLibraryPathList.add(MIPS);
        } else if (cpuInfo.equalsIgnoreCase(ARMEABI)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(ARMEABI);
            unZipLibraryPathList.add(ARMEABI_V7A);
            unZipLibraryPathList.add(ARM64_V8A);
            unZipLibraryPathList.add(X86);
            unZipLibraryPathList.add(X86_64);
        } else if (cpuInfo.equalsIgnoreCase(ARMEABI_V7A)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(ARMEABI_V7A);
            unZipLibraryPathList.add(ARMEABI);
        } else if (cpuInfo.equalsIgnoreCase(ARM64_V8A)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(ARM64_V8A);
            unZipLibraryPathList.add(ARMEABI_V7A);
            unZipLibraryPathList.add(ARMEABI);
        } else if (cpuInfo.equalsIgnoreCase(X86)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(X86);
            unZipLibraryPathList.add(ARMEABI_V7A);
            unZipLibraryPathList.add(ARMEABI);
        } else if (cpuInfo.equalsIgnoreCase(X86_64)) {
            unZipLibraryPathList.clear();
            unZipLibraryPathList.add(X86_64);
            unZipLibraryPathList.add(X86);
            unZipLibraryPathList.add(ARMEABI_V7A);
            unZipLibraryPathList.add(ARMEABI);
        }
        // Stops at the first ABI whose entry extracts, verifies and loads; an exception for one
        // ABI is only logged and the next is tried.
        for (int i = 0; i < unZipLibraryPathList.size(); i++) {
            String unZipLibraryPath = unZipLibraryPathList.get(i);
            try {
                isSuc = unZipSelectedFiles(context, unZipLibraryPath, libraryName, verifyCode, apkProvider);
                if (isSuc) {
                    Log.e("WDNativeHelper", String.format("load %s so", unZipLibraryPath));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuc;
    }

    /**
     * Primary device ABI: the first SUPPORTED_ABIS entry on API 21 and later, otherwise CPU_ABI; a
     * null, empty or "Unknown" value falls back to armeabi.
     */
    private static String cpuType() {
        String abi = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS.length > 0) {
                abi = Build.SUPPORTED_ABIS[0];
            }
            else {
                abi = Build.CPU_ABI;
            }
        } else {
            abi = Build.CPU_ABI;
        }

        if (abi == null || abi.length() == 0 || abi.equalsIgnoreCase("Unknown")) {
            abi = ARMEABI;
        }
        return abi.toLowerCase();
    }


    /**
     * Absolute path of the extracted copy; the hard-coded /data/data path is used only when
     * getFilesDir returns null.
     */
    private static String targetSoFile(Context context, String libraryName, int verifyCode) {
        if (context == null) {
            return "";
        }
       // targetSoFileName
        String dir = "/data/data/" + context.getPackageName() + "/files";
        File file = context.getFilesDir();
        if (file != null) {
            dir = file.getPath();
        }

        // Must match the name given to openFileOutput in unZipSelectedFiles, since that call
        // writes into the same files directory.
        return dir + "/lib" + libraryName + "bk" + verifyCode + ".so";
    }

    /**
     * A delete that fails is deferred to VM exit through deleteOnExit rather than reported to the
     * caller.
     */
    private static void removeSoIfExit(Context context, String libraryName, int verifyCode) {
        String targetFile = targetSoFile(context, libraryName, verifyCode);

        File lib = new File(targetFile);
        if (lib.exists()) {
            boolean delete = lib.delete();
            if (!delete) {
                lib.deleteOnExit();
            }
        }

    }

    private static boolean isExist(Context context, String libraryName,int verifyCode) {
        String targetFile = targetSoFile(context, libraryName, verifyCode);
        return new File(targetFile).exists();
    }

    /**
     * Loads by absolute path with System.load; a Throwable from the load is caught and gives
     * false.
     */
    private static boolean loadUnzipSo(Context context, String libraryName, int verifyCode) {
        boolean initSuc = false;
        try {
            if (isExist(context, libraryName, verifyCode)) {
                String targetFile = targetSoFile(context, libraryName, verifyCode);
                System.load(targetFile);
            }
            initSuc = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return initSuc;
    }


    /**
     * Extracts one ABI's library into the files directory, verifies it, then loads it, allowing up
     * to three attempts for extraction and three for loading.
     */
    private static boolean unZipSelectedFiles(Context context ,String unZipLibraryPath, String libraryName, int verifyCode, WDApkProvider apkProvider) {
        ZipFile zf = null;
        // Entry name inside the archive, e.g. ABI x86 and library foo give lib/x86/libfoo.so.
        String path = "lib/" + unZipLibraryPath + "/lib" + libraryName + ".so";
        if (context == null) {
            return false;
        }
        try {
            String apkPath = "";
            // A provider path is used only when non-empty; otherwise the archive is the installed
            // APK's sourceDir.
            if (apkProvider != null) {
                apkPath = apkProvider.apkPath(context, unZipLibraryPath, libraryName);
            }
            if (TextUtils.isEmpty(apkPath)) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    apkPath = applicationInfo.sourceDir;
                }
            }


            zf = new ZipFile(apkPath);
            final ZipEntry entry = zf.getEntry(path);
            // No entry for this ABI, so close early and return false, letting the caller move on
            // to the next ABI.
            if (entry == null) {
                try {
                    zf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            int numAttempts = 0;
            boolean isExtractionSuccessful = false;
            // Each pass deletes the old file, copies the entry, and checks its CRC; the loop ends
            // after a verified copy or after three passes.
            while (numAttempts < 3 && !isExtractionSuccessful) {
                numAttempts++;

                // Extract the file from the .apk

                int totalBytes = 0;
                InputStream in = null;
                FileOutputStream outStream = null;
                FileChannel outChannel = null;
                try {
                    // initial the so: first remove it if exit;
                    removeSoIfExit(context, libraryName, verifyCode);

                    in = zf.getInputStream(entry);

                     // Same name that targetSoFile ends with; MODE_PRIVATE creates or truncates
                     // the file.
                     String targetSoFileName = "lib" + libraryName + "bk" + verifyCode + ".so";
                    // 返回 /data/data/package_name/files/目录下的文件输出流。如果文件不存在，系统会自动创建。
                    outStream = context.openFileOutput(targetSoFileName, Context.MODE_PRIVATE);
                    outChannel = outStream.getChannel();

                    // Copies the entry in 4096-byte chunks, counting bytes so an empty result can
                    // be treated as a failure.
                    byte[] buf = new byte[4096];
                    int num;
                    while ((num = in.read(buf)) > 0) {
                        outChannel.write(ByteBuffer.wrap(buf, 0, num));
                        totalBytes += num;
                    }
                    // The CRC is computed by reading the written file back, so it checks what
                    // reached the file rather than the buffer. getCrc returns -1 when the entry
                    // has no known CRC, which never equals a computed value.
                    isExtractionSuccessful = verifyCrc32(entry.getCrc(), context.openFileInput(targetSoFileName));

                    Log.e("WDNativeHelper", "verifyCrc32 isExtractionSuccessful：" + isExtractionSuccessful + " numAttempts:" + numAttempts);
                    // A failed or empty extraction is deleted so that isExist cannot later pick up
                    // a partial file.
                    if (totalBytes <= 0 || !isExtractionSuccessful) {
                        removeSoIfExit(context, libraryName, verifyCode);
                    }
                } catch (IOException e) {
                    // An IOException ends only this pass; the while condition retries until three
                    // passes are used.
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (outChannel != null) {
                        try {
                            outChannel.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Removes whatever the last failed pass left behind.
            if (!isExtractionSuccessful) {
                removeSoIfExit(context, libraryName, verifyCode);
            }

            if (isExtractionSuccessful) {
                int loadNumAttempts = 0;
                boolean isLoadSuccessful = false;
                // Loading is retried up to three times on the same verified file; the result of
                // the final try is returned.
                while (loadNumAttempts < 3 && !isLoadSuccessful) {
                    loadNumAttempts++;
                    isLoadSuccessful = loadUnzipSo(context, libraryName, verifyCode);

                    Log.e("WDNativeHelper", "loadUnzipSo isLoadSuccessful：" + isLoadSuccessful + " loadNumAttempts:" + loadNumAttempts);
                }
                return isLoadSuccessful;
            }
            else {
                return false;
            }


        } catch (Throwable e) {
            // Any other failure, such as an archive path that cannot be opened, gives false; the
            // finally block closes the ZipFile on every path.
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * Streams the whole input through CRC32 and compares the result with the expected value; null
     * input or a read error gives false, and the stream is closed through its buffered wrapper.
     */
    private static boolean verifyCrc32(long lCrc32, InputStream inputStream) {
        boolean flag = false;
        if (inputStream == null) return false;
        CRC32 crc32 = new CRC32();
        BufferedInputStream buis = null;
        try {
            buis = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                crc32.update(buffer, 0, len);
            }
            if (lCrc32 == crc32.getValue()) {
                flag = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (buis != null) {
                try {
                    buis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }
}
