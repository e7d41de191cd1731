/*
 * Stand-in for the maker's design library (com.fenvolin.lib.design, not in the repo): the host's
 * top bar, a Toolbar that shows the page's title.
 */
package com.fenvolin.lib.design.widget.appbar;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

public class Topbar extends Toolbar {

    public Topbar(Context context) {
        super(context);
    }
}
