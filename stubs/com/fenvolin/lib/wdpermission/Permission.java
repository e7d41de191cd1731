/*
 * Stand-in for the maker's permission library (com.fenvolin.lib.wdpermission, not served): one
 * permission of a request and whether it is held.
 */
package com.fenvolin.lib.wdpermission;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
