/*
 * Records connection details for the request passing through intercept: protocol, remote socket
 * address, proxy, TLS version and cipher suite. They go into thread-local slots before the request
 * proceeds. Each ThorConnectionProvider getter reads its slot as a string and then clears it, so a
 * value can be read once, and only on the thread that ran intercept. chain.connection() is
 * non-null only when this runs as a network interceptor, so only then are the slots filled.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.CipherSuite;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;

final class ThorProviderInterceptor implements Interceptor, ThorConnectionProvider {

    /**
     * One slot per detail, so calls on different threads never see each other's values.
     */
    private ThreadLocal<InetSocketAddress> routeThreadLocal;
    private ThreadLocal<Protocol> protocolThreadLocal;
    private ThreadLocal<Proxy> proxyThreadLocal;
    private ThreadLocal<TlsVersion> tlsVersionThreadLocal;
    private ThreadLocal<CipherSuite> cipherSuiteThreadLocal;

    ThorProviderInterceptor() {
        routeThreadLocal = new ThreadLocal<>();
        protocolThreadLocal = new ThreadLocal<>();
        proxyThreadLocal = new ThreadLocal<>();
        tlsVersionThreadLocal = new ThreadLocal<>();
        cipherSuiteThreadLocal = new ThreadLocal<>();
    }

    /**
     * The finally clears the slot on every path, so a second call without an intercept in between
     * returns null.
     */
    @Override
    public String getProtocol() {
        try {
            Protocol protocol = protocolThreadLocal.get();
            if (protocol == null) {
                return null;
            }
            return protocol.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            protocolThreadLocal.set(null);
        }
    }

    @Override
    public String getRoute() {
        try {
            InetSocketAddress route = routeThreadLocal.get();
            if (route == null) {
                return null;
            }
            return route.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            routeThreadLocal.set(null);
        }
    }

    @Override
    public String getProxy() {
        try {
            Proxy proxy = proxyThreadLocal.get();
            if (proxy == null) {
                return null;
            }
            return proxy.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            proxyThreadLocal.set(null);
        }
    }

    @Override
    public String getTLSVersion() {
        try {
            TlsVersion tlsVersion = tlsVersionThreadLocal.get();
            if (tlsVersion == null) {
                return null;
            }
            return tlsVersion.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            tlsVersionThreadLocal.set(null);
        }
    }

    @Override
    public String getTLSCipherSuite() {
        try {
            CipherSuite cipherSuite = cipherSuiteThreadLocal.get();
            if (cipherSuite == null) {
                return null;
            }
            return cipherSuite.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            cipherSuiteThreadLocal.set(null);
        }
    }

    /**
     * Recording runs inside a catch-all, so an error there never stops the request. proceed sits
     * outside it, so its IOException reaches the caller.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            Connection connection = chain.connection();
            if (connection != null) {
                Protocol protocol = connection.protocol();
                protocolThreadLocal.set(protocol);

                Route route = connection.route();
                // When there is no route, the route and proxy slots keep whatever they held
                // before.
                if (route != null) {
                    InetSocketAddress socketAddress = route.socketAddress();
                    routeThreadLocal.set(socketAddress);

                    Proxy proxy = route.proxy();
                    proxyThreadLocal.set(proxy);
                }

                Handshake handshake = connection.handshake();
                if (handshake != null) {
                    TlsVersion tlsVersion = handshake.tlsVersion();
                    tlsVersionThreadLocal.set(tlsVersion);

                    CipherSuite cipherSuite = handshake.cipherSuite();
                    cipherSuiteThreadLocal.set(cipherSuite);
                } else {
                    tlsVersionThreadLocal.set(null);
                    cipherSuiteThreadLocal.set(null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return chain.proceed(request);
    }
}
