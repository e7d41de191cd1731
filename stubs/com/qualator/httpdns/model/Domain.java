/*
 * Small replacement for the HTTP DNS library's record of a host (com.qualator.httpdns, not served).
 */
package com.qualator.httpdns.model;

public class Domain {
    public Ip[] ips;
}
