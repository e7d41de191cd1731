/*
 * Adapts the CoreDNS singleton to VDDns.HttpDns: it fetches replaced URLs, drops cache entries,
 * lists a host's IPs, and reports or turns off the HTTP DNS switch. The constructor fails fast
 * with a hint when CoreDNS is absent. Every method but removeHttpDns catches Throwable and falls
 * back to null or false.
 */
package com.jalnelix.android.lib.adapter;

import com.qualator.httpdns.cache.IDnsCache;
import com.qualator.httpdns.core.CoreDNS;
import com.qualator.httpdns.model.Domain;
import com.qualator.httpdns.model.Ip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class VDHttpDns implements VDDns.HttpDns {

    private static final Pattern VERIFY_AS_IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");


    private static boolean isIp(String address) {
        return address != null && address.length() != 0 && VERIFY_AS_IP_ADDRESS.matcher(address).matches();
    }

    public VDHttpDns() {
        try {
            Class<com.qualator.httpdns.core.CoreDNS> c = CoreDNS.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.fenvolin.android.lib:httpdns:${latest_version}')");
        }
    }

    @Override
    public String getHttpDnsUrl(String host) {
        try {
            return CoreDNS.getInstance().getReplacedUrl(host);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeHttpDns(String url) {
        // Not wrapped in try, so a failure from CoreDNS reaches the caller; a null cache is
        // skipped.
        IDnsCache dnsCache = CoreDNS.getInstance().getCache();
        if (dnsCache != null) {
            dnsCache.remove(url);
        }
    }

    @Override
    public List<String> getIps(String host) {
        try {
            Domain domain = CoreDNS.getInstance().getDomain(host);
            if (domain != null) {
                Ip[] ips = domain.ips;
                // Entries whose ip string fails isIp are skipped; if none remain, the result is
                // null, never an empty list.
                if (ips != null && ips.length > 0) {
                    List<Ip> ipList = Arrays.asList(ips);

                    if (ipList != null && ipList.size() > 0) {
                        List<String> resultList = new ArrayList<>();
                        for (Ip ip : ipList) {
                            String ipStr = ip.ip;
                            boolean isIp = isIp(ipStr);
                            if (isIp) {
                                resultList.add(ipStr);
                            }
                        }
                        if (resultList.size() == 0) {
                            return null;
                        }
                        return resultList;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean enable() {
        try {
            return CoreDNS.getInstance().isEnableHttpDNS();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void closeSDK() {
        try {
            CoreDNS.getInstance().enableHttpDNS(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
