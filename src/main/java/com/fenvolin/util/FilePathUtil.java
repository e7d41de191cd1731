/*
 * Resolves the app's private storage locations on internal and external storage as absolute path
 * strings, and tests whether a path lies inside them. Each location comes in a Context form, which
 * reads straight from the Context, and a Context-free form that forwards to it. Two levels are
 * exposed: the package base dirs, taken as the parent of the files dir, and the files and cache
 * dirs beneath them. isPrivateFile checks against the base dirs.
 */
package com.fenvolin.util;

import android.app.Application;
import android.content.Context;
import android.util.AndroidRuntimeException;

import com.fenvolin.Globals;
import com.qualator.framework.annotation.Export;

/**
 * Resolves the app's private storage paths. The overloads without a Context use the Application
 * from Globals.getApplication(). They throw AndroidRuntimeException when that is null and
 * Globals.isDebug() is true.
 */
@Export
public class FilePathUtil {
    
    /**
     * A prefix match, ending on a path separator, against the parents of getExternalFilesDir and getFilesDir. For
     * example, files dir "/data/user/0/<pkg>/files" yields "/data/user/0/<pkg>", so cache paths
     * count as private too.
     */
    public static boolean isPrivateFile(Context context, String fileName) {
        final String exSdcardPath = getExternalPrivateDir(context);
        final String inSdcardPath = getInternalPrivateDir(context);
        // The added separator stops sibling directories from matching: with base
        // "/data/user/0/<pkg>", "/data/user/0/<pkg>2/a.png" is not private, while the base itself
        // and "/data/user/0/<pkg>/cache/a.png" are. This is plain string matching, so a relative
        // path or one containing ".." does not match.
        return fileName.equals(exSdcardPath) || fileName.startsWith(exSdcardPath + "/")
                || fileName.equals(inSdcardPath) || fileName.startsWith(inSdcardPath + "/");
    }

    public static boolean isPrivateFile(String fileName) {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return isPrivateFile(context, fileName);
    }

    public static String getExternalPrivateDir(Context context) {
        // An empty type gives the root of the external files dir, for example
        // "/storage/emulated/0/Android/data/<pkg>/files"; its parent is the per-app external base,
        // which also holds the external cache dir.
        return context.getExternalFilesDir("").getParent();
    }

    public static String getExternalPrivateDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getExternalPrivateDir(context);
    }

    public static String getExternalPrivateFilesDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getExternalPrivateFilesDir(context);
    }

    public static String getExternalPrivateFilesDir(Context context) {
        // An empty type selects the files dir root instead of a named subfolder.
        return getExternalPrivateFilesDir(context, "");
    }

    public static String getExternalPrivateFilesDir(String type) {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getExternalPrivateFilesDir(context, type);
    }

    public static String getExternalPrivateFilesDir(Context context, String type) {
        // A type such as Environment.DIRECTORY_PICTURES yields a subfolder of the files dir, for
        // example "<files>/Pictures", which Android creates if it is absent.
        return context.getExternalFilesDir(type).getAbsolutePath();
    }

    public static String getExternalPrivateCacheDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getExternalPrivateCacheDir(context);
    }

    public static String getExternalPrivateCacheDir(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    public static String getInternalPrivateDir(Context context) {
        // The parent of the internal files dir, for example "/data/user/0/<pkg>"; the internal
        // cache dir sits below it too.
        return context.getFilesDir().getParent();
    }

    public static String getInternalPrivateDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getInternalPrivateDir(context);
    }

    public static String getInternalPrivateFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getInternalPrivateFilesDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getInternalPrivateFilesDir(context);
    }

    public static String getInternalPrivateCacheDir() {
        Application context = Globals.getApplication();
        if (context == null && Globals.isDebug()) {
            throw new AndroidRuntimeException("请先初始化:Globals.init()");
        }
        return getInternalPrivateCacheDir(context);
    }

    public static String getInternalPrivateCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
    
}
