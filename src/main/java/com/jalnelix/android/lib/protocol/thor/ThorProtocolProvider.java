package com.jalnelix.android.lib.protocol.thor;

/**
 * The protocol of the connection the current request used, read once after the request.
 */
interface ThorProtocolProvider {

    String getProtocol();
}
