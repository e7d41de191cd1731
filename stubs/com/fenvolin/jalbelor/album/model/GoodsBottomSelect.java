/*
 * Stand-in for the host's album module (com.fenvolin.jalbelor.album, not in the repo): an item of
 * a bottom sheet, its title and a line under it.
 */
package com.fenvolin.jalbelor.album.model;

public class GoodsBottomSelect {
    public final String title;
    public final String desc;

    public GoodsBottomSelect(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }
}
