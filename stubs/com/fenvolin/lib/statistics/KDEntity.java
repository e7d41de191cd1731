/*
 * Small replacement for the maker's statistics identity (com.fenvolin.lib.statistics, not served).
 */
package com.fenvolin.lib.statistics;

public class KDEntity {
    /** the device's id for statistics */
    public String cuid;
    /** the signed-in user's id for statistics */
    public String suid;
}
