/*
 * Bundles the protocol, route, proxy and TLS provider contracts into one package-private type.
 */
package com.jalnelix.android.lib.protocol.thor;

interface ThorConnectionProvider extends ThorProtocolProvider,
        ThorRouteProvider, ThorProxyProvider, ThorTLSProvider {
}
