package com.jalnelix.android.lib.protocol.thor;

/**
 * The route of the connection the current request used, read once after the request.
 */
interface ThorRouteProvider {

    String getRoute();
}
