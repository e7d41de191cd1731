/*
 * Stand-in for the host's web page helper (com.fenvolin.jalbelor.base.util, not in the repo): the
 * page's "url" opens in the device's browser (the host's web container is not rebuilt).
 */
package com.fenvolin.jalbelor.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class WDWebPageHelper {

    private WDWebPageHelper() {
    }

    public static void openWebPage(Context context, Bundle params) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.getString("url")));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
