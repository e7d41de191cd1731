/*
 * Stand-in for the host's hybrid bridge (com.fenvolin.jalbelor.hybrid, not in the repo): a bridge
 * address is one of the host's own scheme (not a network address); its handler opens it.
 */
package com.fenvolin.jalbelor.hybrid.util;

import android.net.Uri;
import android.webkit.URLUtil;

import com.fenvolin.jalbelor.hybrid.bridge.BridgePageHandler;

public final class WDBridgeUtil {

    private WDBridgeUtil() {
    }

    public static boolean isBridgeUrl(String url) {
        return url != null && Uri.parse(url).getScheme() != null && !URLUtil.isNetworkUrl(url);
    }

    public static void handleBridgeUrl(String url, BridgePageHandler handler) {
        handler.handle(Uri.parse(url));
    }
}
