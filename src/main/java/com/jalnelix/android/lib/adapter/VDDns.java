package com.jalnelix.android.lib.adapter;

import android.util.Pair;

import com.jalnelix.android.lib.adaptee.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves through an HTTP DNS service while it is enabled; returns null otherwise, so that the
 * caller falls back to the system resolver. Each thread keeps the host it resolved last and what
 * it got, for the request monitor.
 */
public class VDDns implements Dns {

    private final HttpDns httpDns;
    private final ThreadLocal<Pair<String, List<InetAddress>>> threadLocalDns = new ThreadLocal<>();

    public VDDns(HttpDns httpDns) {
        this.httpDns = httpDns;
    }

    public HttpDns getHttpDns() {
        return httpDns;
    }

    @Override
    public List<InetAddress> resolve(String host) {
        threadLocalDns.remove();
        if (httpDns == null || !httpDns.enable()) {
            return null;
        }
        List<String> ips = httpDns.getIps(host);
        if (ips == null || ips.isEmpty()) {
            return null;
        }
        List<InetAddress> addresses = new ArrayList<>();
        for (String ip : ips) {
            try {
                // An IP literal is parsed, not looked up.
                addresses.add(InetAddress.getByName(ip));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        if (addresses.isEmpty()) {
            return null;
        }
        threadLocalDns.set(Pair.create(host, addresses));
        return addresses;
    }

    @Override
    public Pair<String, List<InetAddress>> getThreadLocalDns() {
        return threadLocalDns.get();
    }

    public interface HttpDns {
        String getHttpDnsUrl(String host);

        void removeHttpDns(String url);

        /**
         * @return the IP addresses of host, or null when there are none
         */
        List<String> getIps(String host);

        boolean enable();

        void closeSDK();
    }
}
