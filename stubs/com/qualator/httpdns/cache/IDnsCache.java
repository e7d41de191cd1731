/*
 * Small replacement for the HTTP DNS library's cache (com.qualator.httpdns, not served).
 */
package com.qualator.httpdns.cache;

public interface IDnsCache {
    /**
     * Drops the cached addresses of the url's host (or of a bare host).
     */
    void remove(String url);
}
