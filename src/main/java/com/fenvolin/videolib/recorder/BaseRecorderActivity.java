/*
 * A base activity for recorder screens. It hands lifecycle events, the base context, theme choice
 * and activity launches to a PluginPresenter. The presenter is created in the constructor because
 * attachBaseContext already uses it, and that call runs before onCreate. The class also provides a
 * modal progress dialog that is built once on first use; later calls only change its hint text,
 * and onDestroy dismisses it.
 */
package com.fenvolin.videolib.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvolin.videolib.R;
import com.qualator.framework.bundle.PluginPresenter;

public abstract class BaseRecorderActivity extends AppCompatActivity {

    PluginPresenter mPluginPresenter;
    private AlertDialog progressDialog;
    private TextView tvProgress;
    public Activity mContext;

    public BaseRecorderActivity() {
        mPluginPresenter = new PluginPresenter(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The presenter's onCreate runs before the superclass's, so its setup precedes the
        // framework's own creation work.
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    public void showProgressDialog(String hint) {
        if (progressDialog == null) initProgressDialog();
        if (tvProgress != null) {
            tvProgress.setText(hint);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void initProgressDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setCancelable(false);
        View view = View.inflate(this, R.layout.recorder_dialog_loading, null);
        build.setView(view);
        ViewGroup pb = view.findViewById(R.id.pb_loading);
        tvProgress = view.findViewById(R.id.tv_hint);
        //兼容性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            TypedValue typedValue = new TypedValue();
            // The attribute is resolved without following references, and its raw data is used as
            // a layout id that is inflated into the pb_loading container. Below Lollipop the
            // container stays empty.
            getTheme().resolveAttribute(R.attr.wdvideo_loadingView, typedValue, false);
            LayoutInflater.from(this).inflate(typedValue.data, pb, true);
        }
        // Default hint only; showProgressDialog overwrites it right after building the dialog.
        tvProgress.setText("视频编译中");
        progressDialog = build.create();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void closeProgressDialog() {
        // Any exception from dismiss is printed and swallowed, so callers such as onDestroy carry
        // on.
        try {
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }
    
    @Override
    public void onBackPressed() {
        // Exceptions from the default back handling are printed rather than allowed to crash the
        // screen.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the superclass teardown, and the presenter is notified last.
        closeProgressDialog();
        super.onDestroy();
        mPluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resId) {
        int presenterTheme = mPluginPresenter.getTheme(resId);
        // A 0 from the presenter means it has no substitute, so the requested theme is kept. For
        // example, if getTheme(X) returns 0, theme X is applied.
        presenterTheme = (presenterTheme == 0) ? resId : presenterTheme;
        super.setTheme(presenterTheme);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The framework routes this overload to the three-argument one, where the presenter sees the launch.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The presenter is shown the intent before the framework actually launches it.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
