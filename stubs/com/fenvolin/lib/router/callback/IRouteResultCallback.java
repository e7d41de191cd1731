/*
 * Stand-in for the host's router (com.fenvolin.lib.router, not in the repo): what a route's caller
 * hears back, the page's result (its extras) or the reason the route failed.
 */
package com.fenvolin.lib.router.callback;

import android.os.Bundle;

import com.fenvolin.lib.router.RouteIntent;

public interface IRouteResultCallback {

    void onResult(RouteIntent intent, int resultCode, Bundle data);

    void onException(RouteIntent intent, Exception e);
}
