/*
 * Stand-in for the host app's plug-in presenter (com.qualator.framework, not in the repo). The
 * host loads the plug-in's pages with their own resources and theme; here the plug-in runs inside
 * its own app, so each hook leaves the activity as it is.
 */
package com.qualator.framework.bundle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PluginPresenter {

    public PluginPresenter(Activity activity) {
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * @return the context that the activity is to use: the one given
     */
    public Context createContext(Context base) {
        return base;
    }

    /**
     * @return the plug-in's style for resid, or 0 when there is none (the requested theme stays)
     */
    public int getTheme(int resid) {
        return 0;
    }

    /**
     * Lets the host see an intent before the activity starts it; nothing to do here.
     */
    public void startActivityForResult(Intent intent) {
    }
}
