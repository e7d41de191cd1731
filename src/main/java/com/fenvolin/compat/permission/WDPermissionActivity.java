/*
 * Base activity that handles the result of request code 100 and offers the app settings when
 * permissions stay denied without a rationale. Lifecycle steps, the base context, themes and
 * started intents are also passed to a PluginPresenter. A full grant goes to
 * permissionCallback.onGranted, and a denial where some ungranted permission still allows a
 * rationale goes to onDenied with those names. Otherwise the settings dialog is posted, and its
 * buttons broadcast a confirm or cancel action that PermissionDelegateActivity listens for. So the
 * settings outcome travels through broadcasts, not through permissionCallback.
 */
package com.fenvolin.compat.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.qualator.framework.bundle.PluginPresenter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 权限Activity，处理插件的目前逻辑
 */
public class WDPermissionActivity extends AppCompatActivity {

    /**
     * Public and assigned from outside; while null, results are dropped with no other signal.
     */
    public PermissionListener permissionCallback;

    /**
     * Created in a field initializer, so it exists before attachBaseContext, which the framework
     * calls after construction.
     */
    PluginPresenter pluginPresenter = new PluginPresenter(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter's onCreate runs before the superclass's.
        pluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (PermissionUtils.resultsAllGranted(grantResults)) {
                if (permissionCallback != null) {
                    // Reports the full requested list, since every result passed.
                    permissionCallback.onGranted(Arrays.asList(permissions));
                }
            } else {
                // Rechecks the current grant state instead of reading grantResults, so names
                // granted by now drop out.
                final ArrayList<String> ungranted = PermissionUtils.filterUngranted(this, Arrays.asList(permissions));
                // True means at least one was denied but can still be asked again, so the caller
                // gets the denial with the ungranted names.
                if (PermissionUtils.anyShouldShowRationale(this, ungranted)) {
                    if (permissionCallback != null) {
                        permissionCallback.onDenied(ungranted);
                    }
                } else {
                    // An empty list ends here with no callback and no dialog.
                    if (ungranted.isEmpty()) {
                        return;
                    }
                    //有已被拒绝
                    getWindow().getDecorView().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to run after this result callback returns; the
                                    // message lists the ungranted names as numbered descriptions.
                                    PermissionUtils.showSettingsDialog(WDPermissionActivity.this,
                                            PermissionUtils.buildDialogMessage(WDPermissionActivity.this, ungranted),
                                            new WDPermissionDialog.PositiveListener() {
                                                @Override
                                                public void onPositiveClick(int which) {
                                                    // Opens the app settings page, then broadcasts
                                                    // confirm, which makes PermissionDelegateActivity
                                                    // finish without a callback.
                                                    PermissionCompat.openAppSettings(WDPermissionActivity.this);
                                                    sendSureBroadcast();
                                                }
                                            }, new WDPermissionDialog.NegativeListener() {
                                                @Override
                                                public void onNegativeClick(int which) {
                                                    // Cancel only broadcasts; PermissionDelegateActivity
                                                    // turns it into onDenied.
                                                    sendCancelBroadcast();
                                                }
                                            });
                                }
                            }
                    );

                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void sendCancelBroadcast() {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.jalnelix.permission.SETTING_DIALOG_CANCEL");
        // Sent with no package or receiver permission, so any receiver registered for this action
        // can get it.
        sendBroadcast(cancelIntent);
    }

    private void sendSureBroadcast() {
        Intent sureIntent = new Intent();
        sureIntent.setAction("com.jalnelix.permission.SETTING_DIALOG_SURE");
        sendBroadcast(sureIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The presenter wraps the base context before the superclass stores it.
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        // A 0 from the presenter means no replacement, so the requested theme is kept.
        int theme = pluginPresenter.getTheme(resid);
        super.setTheme(theme != 0 ? theme : resid);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees each intent before it is started.
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
