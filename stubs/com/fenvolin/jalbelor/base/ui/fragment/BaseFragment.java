/*
 * Stand-in for the host app's base fragment (com.fenvolin.jalbelor.base.ui, not in the repo): the
 * context it is attached to, a loading dialog, and view lookup (subclasses may cache it).
 */
package com.fenvolin.jalbelor.base.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected Context mContext;
    private ProgressDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(mContext);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public View findView(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    public void clearViewCache() {
    }
}
