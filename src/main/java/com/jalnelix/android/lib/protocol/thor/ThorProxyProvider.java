package com.jalnelix.android.lib.protocol.thor;

/**
 * The proxy of the connection the current request used, read once after the request.
 */
interface ThorProxyProvider {

    String getProxy();
}
