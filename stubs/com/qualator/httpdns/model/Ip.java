/*
 * Small replacement for the HTTP DNS library's address record (com.qualator.httpdns, not served).
 */
package com.qualator.httpdns.model;

public class Ip {
    public String ip;
}
