/*
 * Stand-in for the host's hybrid bridge (com.fenvolin.jalbelor.hybrid, not in the repo): handles a
 * bridge address by opening the page it names from the given context.
 */
package com.fenvolin.jalbelor.hybrid.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BridgePageHandler {
    private final Context context;

    public BridgePageHandler(Context context) {
        this.context = context;
    }

    public void handle(Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
