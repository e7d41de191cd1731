/*
 * OkHttp Dns that tries three resolvers in turn: VDDns backed by VDHttpDns, then OkHttp's system
 * resolver, then InetAddress.getAllByName. A null or empty answer, or an exception from the system
 * step, moves on to the next resolver.
 */
package com.jalnelix.android.lib.adapter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class VDOkHttpDns implements Dns {
    private com.jalnelix.android.lib.adaptee.Dns dns;

    public VDOkHttpDns() {
        this.dns = new VDDns(new VDHttpDns());
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // A null hostname fails at once without consulting any resolver.
        if (hostname == null) throw new UnknownHostException();
        if (dns != null) {
            List<InetAddress> addresses = dns.resolve(hostname);
            if (addresses != null && addresses.size() > 0) {
                return addresses;
            }
        }

        try {
            // An exception from the system resolver, UnknownHostException included, is printed and
            // swallowed so the direct lookup still runs.
            List<InetAddress> addresses = SYSTEM.lookup(hostname);
            if (addresses != null && addresses.size() > 0) {
                return addresses;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Last resort: resolve directly; a NullPointerException here means the system
        // DNS lookup is broken and is reported as an UnknownHostException.
        try {
            // getAllByName is InetAddress's static method, so IPv6 addresses can be returned as
            // well; an UnknownHostException from it propagates.
            return Arrays.asList(Inet4Address.getAllByName(hostname));
        } catch (NullPointerException e) {
            UnknownHostException unknownHostException =
                    new UnknownHostException("VDOkHttpDns Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
