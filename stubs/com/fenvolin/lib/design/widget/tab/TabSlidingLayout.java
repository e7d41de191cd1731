/*
 * Stand-in for the maker's design library (com.fenvolin.lib.design, not in the repo): tabs over a
 * ViewPager, handed on to material's TabLayout; a listener hears the tab's view and index.
 */
package com.fenvolin.lib.design.widget.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabSlidingLayout extends TabLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(View view, int index);

        void onTabUnselected(View view, int index);

        void onTabReselected(View view, int index);
    }

    public TabSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnTabSelectedListener(final OnTabSelectedListener listener) {
        addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                listener.onTabSelected(tab.view, tab.getPosition());
            }

            @Override
            public void onTabUnselected(Tab tab) {
                listener.onTabUnselected(tab.view, tab.getPosition());
            }

            @Override
            public void onTabReselected(Tab tab) {
                listener.onTabReselected(tab.view, tab.getPosition());
            }
        });
    }
}
