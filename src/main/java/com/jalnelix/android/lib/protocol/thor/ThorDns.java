/*
 * Resolves host names by trying three resolvers in order: the adaptee DNS that ThorManager
 * provides, then OkHttp's system DNS, then InetAddress.getAllByName. The first non-empty answer
 * wins.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * Thor的DNS.<br>
 * 先用适配的DNS解析，拿不到结果再调用系统DNS
 */
final class ThorDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null host fails at once with an UnknownHostException that has no message.
        if (hostname == null) throw new UnknownHostException();
        // 适配的DNS
        com.jalnelix.android.lib.adaptee.Dns adapteeDns = ThorManager.getInstance().getAdapteeManager().getDns();
        if(adapteeDns != null){
            List<InetAddress> inetAddresses = adapteeDns.resolve(hostname);
            if(inetAddresses != null && inetAddresses.size() > 0){
                return inetAddresses;
            }
        }
        // Failures from the system lookup are printed, not thrown, so the final fallback still
        // runs.
        try{
            List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
            if(addresses != null && addresses.size() > 0){
                return addresses;
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        // An UnknownHostException from getAllByName reaches the caller; a NullPointerException is
        // wrapped as UnknownHostException with the original as its cause.
        try {
            return Arrays.asList(Inet4Address.getAllByName(hostname));
        } catch (NullPointerException e) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("Thor Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
