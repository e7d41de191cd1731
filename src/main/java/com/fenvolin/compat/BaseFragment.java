/*
 * Fragment base that only holds an optional page name, which stays null until set.
 */
package com.fenvolin.compat;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    private final String TAG = getClass().getName();

    private String mPageName;

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String mPageName) {
        this.mPageName = mPageName;
    }
}
