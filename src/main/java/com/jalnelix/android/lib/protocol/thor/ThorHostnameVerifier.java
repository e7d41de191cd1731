package com.jalnelix.android.lib.protocol.thor;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Description: debug hostname verifier: OkHttp's own check, with each refused host written to the
 * adaptee logger. Set only when the configuration is in debug mode.
 */
final class ThorHostnameVerifier implements HostnameVerifier {

    static final ThorHostnameVerifier INSTANCE = new ThorHostnameVerifier();

    private ThorHostnameVerifier() {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean verified = OkHostnameVerifier.INSTANCE.verify(hostname, session);
        if (!verified) {
            ThorManager.getInstance().getAdapteeManager().log("thor-http", "hostname not verified: " + hostname);
        }
        return verified;
    }
}
