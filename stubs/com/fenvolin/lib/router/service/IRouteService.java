/*
 * Stand-in for the host's router (com.fenvolin.lib.router, not in the repo): a service that the
 * router calls by name (KDRouter.service), declared in the plug-in's manifest.
 */
package com.fenvolin.lib.router.service;

import android.content.Context;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;

public interface IRouteService {

    void process(Context context, RouteIntent routeIntent, IRouteResultCallback callback);
}
