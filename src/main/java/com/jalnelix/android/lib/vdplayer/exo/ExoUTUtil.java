/*
 * Sends playback tracking events under event id 3122 through WDUT: one general method, and one
 * that packs an exception's stack trace into a playError event. Both send a copy of the caller's
 * map.
 */
package com.jalnelix.android.lib.vdplayer.exo;

import android.util.Base64;
import android.util.Log;

import com.jalnelix.android.lib.executor.VExecutorManager;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.vdplayer.utils.DebugConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ExoUTUtil {

  public static final int PLAY_EVENTID = 3122;
  /**
   * Message text searched for in stack traces to detect a full disk.
   */
  public static final String FILE_ERROR = "No space left on device";

  public static void trackEvent(String arg1, Map<String, Object> args) {
    try {
      if (args == null) {
        args = new HashMap<>();
      }
      // Copied into a new map so the sent event does not share the caller's map.
      Map<String, Object> argsNew = new HashMap<>();
      argsNew.putAll(args);
      Log.v("ExoFLow", arg1 + " " + args.toString());
      WDUT.trackEvent(UTEventInfo.newBuilder()
          .setArg1(arg1)
          .setArgs(argsNew)
          .setEventId(PLAY_EVENTID)
          .build()
      );
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reports an exception as a "playError" event, with arg2 sent as the second argument. A null
   * exception is ignored, and tracking failures never propagate.
   */
  public static void commitErrorTrace(Exception e, Map<String, Object> args, String arg2) {
    if (e == null) {
      return;
    }
    try {
      if (DebugConfig.isDebug()) {
        e.printStackTrace();
      }
      if (args == null) {
        args = new HashMap<>();
      }
      // The full trace, causes included, is written to a string so it can be searched and sent.
      StringWriter stackTrace = new StringWriter();
      PrintWriter writer = new PrintWriter(stackTrace);
      e.printStackTrace(writer);
      writer.flush();
      Map<String, Object> argsClone = new HashMap<>();
      argsClone.putAll(args);
      // On a full disk, the free space left is added and the player cache is cleared on the IO
      // executor, off the calling thread.
      if (stackTrace.toString().contains(FILE_ERROR)) {
        argsClone.put("leftFreeSize",CacheInstance.getRootCacheFileLeftSize());
        VExecutorManager.INSTANCE.io().submit(new Runnable() {
          @Override public void run() {
            try {
              CacheInstance.clearCache();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
      // Uses the cause's class when there is one: a RuntimeException wrapping an IOException
      // reports java.io.IOException.
      argsClone.put("errorCode",
          (e.getCause() != null ? e.getCause() : e).getClass().getName());
      argsClone.put("description",
          new String(Base64.encode(stackTrace.toString().getBytes(), Base64.DEFAULT)));
      WDUT.trackEvent(new UTEventInfo.Builder().setEventId(PLAY_EVENTID)
          .setArg1("playError")
          .setArg2(arg2)
          .setArgs(argsClone)
          .build());
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }
}
