/*
 * Stand-in for the host app's globals (com.fenvolin.Globals, not in the repo): the host hands the
 * plug-in its Application once at start-up (init), and the plug-in's libraries read it back with
 * its debug flag. The host tells the debug flag along with the application.
 */
package com.fenvolin;

import android.app.Application;

public final class Globals {

    private static Application sApplication;
    private static boolean sDebug;

    private Globals() {
    }

    public static void init(Application application, boolean debug) {
        sApplication = application;
        sDebug = debug;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
