/*
 * Exposes debug switches read once from Android system properties. The static initializer submits
 * a task to the shared IO executor, which calls SystemProperties.get for three keys and sets a
 * flag for each whose value equals "true". Because the read is asynchronous, the getters return
 * false until that task finishes. A setDebug call made before the task ends can be overwritten by
 * it. printStack and LogI use the flags to decide whether to log a stack trace or an info message.
 */
package com.jalnelix.android.lib.vdplayer.utils;

import android.util.Log;

import com.jalnelix.android.lib.executor.VExecutorManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugConfig {

    public static final String TAG = "DebugConfig";

    private static final String KEY_OPEN_SDK_DEBUG = "debug.sdk.vdb_player";
    private static final String KEY_CLOSE_PRELOAD_DEBUG = "debug.sdk.close_preload";
    private static final String KEY_OPEN_STACK_DEBUG = "debug.sdk.open_stack";

    /**
     * Volatile because the flags are written on the executor thread and read on callers' threads.
     */
    private static volatile boolean needDebug;
    private static volatile boolean closePreload;
    private static volatile boolean needOpenStack;

    static {
        //获取debug配置
        VExecutorManager.INSTANCE.io().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // SystemProperties is a hidden platform class, so it is looked up by name and
                    // its static get(String) is invoked reflectively with a null receiver.
                    Class<?> classType = Class.forName("android.os.SystemProperties");
                    Method getMethod = classType.getMethod("get", String.class);
                    Object debugObject = getMethod.invoke(null, KEY_OPEN_SDK_DEBUG);
                    Log.i(TAG, " debug sdk: " + debugObject);
                    Object preloadObject = getMethod.invoke(null, KEY_CLOSE_PRELOAD_DEBUG);
                    Object stackObject = getMethod.invoke(null, KEY_OPEN_STACK_DEBUG);
                    Log.i(TAG, " close preload: " + preloadObject);
                    Log.i(TAG, " open stack str: " + stackObject);
                    if (debugObject instanceof String) {
                        // The comparison is exact and case-sensitive with "true", so a property
                        // value of "TRUE" or "1" leaves the flag false.
                        needDebug = Boolean.TRUE.toString().equals((String) debugObject);
                    }
                    if (preloadObject instanceof String) {
                        closePreload = Boolean.TRUE.toString().equals(preloadObject);
                    }

                    if (stackObject instanceof String) {
                        needOpenStack = Boolean.TRUE.toString().equals(stackObject);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean isDebug() {
        return needDebug;
    }

    public static boolean debugClosePreloadData() {
        return closePreload;
    }


    public static boolean needOpenStack() {
        return needOpenStack;
    }

    public static void setDebug(boolean debugInManifest) {
        needDebug = debugInManifest;
    }

    /**
     * Does nothing unless the stack flag was read as true.
     */
    public static void printStack(String tag) {
        if (!needOpenStack()) {
            return;
        }
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        // A new, unthrown Exception captures the current call stack. It is printed into the
        // StringWriter and logged as a single info entry under the caller's tag.
        new Exception().printStackTrace(pw);
        pw.flush();
        Log.i(tag, writer.toString());
    }

    public static void LogI(String tag, String text){
        // Messages are dropped unless the debug flag is set, either from the property or by
        // setDebug.
        if(isDebug()){
            Log.i(tag,text);
        }
    }
}
