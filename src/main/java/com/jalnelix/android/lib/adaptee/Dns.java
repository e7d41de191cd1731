package com.jalnelix.android.lib.adaptee;

import android.util.Pair;

import java.net.InetAddress;
import java.util.List;

public interface Dns {
    /**
     * @return the addresses of host, or null or empty when this resolver has none, so that the
     * caller falls back to the system resolver
     */
    List<InetAddress> resolve(String host);

    /**
     * @return the host that this thread resolved last and what it got, or null
     */
    Pair<String, List<InetAddress>> getThreadLocalDns();
}
