/*
 * Small replacement for the maker's HTTP DNS library (com.qualator.httpdns, not served): it
 * resolves a host through the system resolver and caches the addresses until they are removed.
 */
package com.qualator.httpdns.core;

import android.net.Uri;

import com.qualator.httpdns.cache.IDnsCache;
import com.qualator.httpdns.model.Domain;
import com.qualator.httpdns.model.Ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CoreDNS {

    private static final CoreDNS INSTANCE = new CoreDNS();

    private final Map<String, Domain> domains = new ConcurrentHashMap<>();
    private final IDnsCache cache = new IDnsCache() {
        @Override
        public void remove(String url) {
            domains.remove(hostOf(url));
        }
    };
    private volatile boolean enabled = true;

    private CoreDNS() {
    }

    public static CoreDNS getInstance() {
        return INSTANCE;
    }

    public IDnsCache getCache() {
        return cache;
    }

    public boolean isEnableHttpDNS() {
        return enabled;
    }

    public void enableHttpDNS(boolean enable) {
        enabled = enable;
    }

    /**
     * @return the cached domain of host, resolved first when it is not cached; null when it can't
     * be resolved
     */
    public Domain getDomain(String host) {
        Domain domain = domains.get(host);
        if (domain != null) {
            return domain;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
        domain = new Domain();
        domain.ips = new Ip[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            domain.ips[i] = new Ip();
            domain.ips[i].ip = addresses[i].getHostAddress();
        }
        domains.put(host, domain);
        return domain;
    }

    /**
     * @return url (or a bare host) with its host replaced by the first address, or null
     */
    public String getReplacedUrl(String url) {
        String host = hostOf(url);
        Domain domain = getDomain(host);
        if (domain == null || domain.ips.length == 0) {
            return null;
        }
        int at = url.indexOf(host);
        return url.substring(0, at) + domain.ips[0].ip + url.substring(at + host.length());
    }

    private static String hostOf(String url) {
        String host = url.contains("://") ? Uri.parse(url).getHost() : null;
        return host != null ? host : url;
    }
}
