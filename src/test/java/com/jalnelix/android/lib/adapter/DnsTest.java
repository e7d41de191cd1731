/*
 * Covers host lookup through the HTTP DNS adapters, and the fallback to the system resolver once
 * the HTTP DNS SDK is closed. CoreDNS is a shared singleton, so tearDown turns HTTP DNS back on
 * for the following tests.
 */
package com.jalnelix.android.lib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualator.httpdns.core.CoreDNS;

import java.net.InetAddress;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsTest {

    @After
    public void tearDown() {
        CoreDNS.getInstance().enableHttpDNS(true);
    }

    @Test
    public void hostResolvesThroughHttpDnsAndTheThreadKeepsIt() throws Exception {
        VDDns dns = new VDDns(new VDHttpDns());
        // The result is compared with the system's answer for localhost, so the check holds
        // whatever address the machine maps that name to.
        List<InetAddress> addresses = new VDOkHttpDns().lookup("localhost");
        assertEquals(InetAddress.getByName("localhost").getHostAddress(), addresses.get(0).getHostAddress());

        dns.resolve("localhost");
        // resolve records the host for the calling thread, and it is read back as the first value
        // of the pair.
        assertEquals("localhost", dns.getThreadLocalDns().first);
        // getHttpDnsUrl swaps the host for the resolved address and keeps the scheme, port and
        // path.
        assertEquals("http://" + addresses.get(0).getHostAddress() + ":8080/a",
                new VDHttpDns().getHttpDnsUrl("http://localhost:8080/a"));
    }

    @Test
    public void closedHttpDnsFallsBackToTheSystem() throws Exception {
        VDHttpDns httpDns = new VDHttpDns();
        httpDns.closeSDK();
        VDDns dns = new VDDns(httpDns);
        // With the SDK closed, resolve returns null and records nothing for the thread, while
        // VDOkHttpDns still answers through the system resolver.
        assertNull(dns.resolve("localhost"));
        assertNull(dns.getThreadLocalDns());
        assertEquals(InetAddress.getByName("localhost").getHostAddress(),
                new VDOkHttpDns().lookup("localhost").get(0).getHostAddress());
    }

    @Test
    public void unresolvableHostHasNoIps() {
        // The .invalid top-level domain is reserved and never resolves, so getIps has no addresses
        // and returns null.
        assertNull(new VDHttpDns().getIps("no-such-host.invalid"));
    }
}
