package com.jalnelix.android.lib.protocol.thor;

/**
 * The TLS version and cipher suite of the connection the current request used, read once after
 * the request.
 */
interface ThorTLSProvider {

    String getTLSVersion();

    String getTLSCipherSuite();
}
