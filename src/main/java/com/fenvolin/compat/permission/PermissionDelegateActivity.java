/*
 * Runs a permission request in a title-less activity of its own and sends the outcome to a static
 * callback and an optional follow-up intent. request stores both statics, then starts this
 * activity with the permission names as an extra. onCreate registers two receivers and posts the
 * actual request to the window's decor view. A grant calls onGranted, finishes, and starts the
 * pending intent; a denial calls onDenied and finishes. When the base class shows its settings
 * dialog, its broadcasts end this activity: confirm just finishes, while cancel also reports
 * onDenied.
 */
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import java.util.List;

/**
 * 权限透传Activity，显示系统级弹框
 */
public class PermissionDelegateActivity extends WDPermissionActivity {
    /**
     * Static so they outlive a single instance, also one that a configuration change recreates;
     * onDestroy resets both to null once the activity finishes, so each launch needs them set again.
     */
    private static PermissionDelegateCallback callback;
    private static Intent pendingIntent;

    /**
     * onDenied is reached from a plain denial and from the settings-dialog cancel broadcast; a
     * confirm broadcast ends the activity with neither method called.
     */
    interface PermissionDelegateCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Asks for the permissions in a PermissionDelegateActivity started from the given activity;
     * once they are granted, pendingIntent starts.
     */
    static void request(Activity activity, Intent pendingIntent, PermissionDelegateCallback callback, String... permissions) {
        PermissionDelegateActivity.pendingIntent = pendingIntent;
        PermissionDelegateActivity.callback = callback;
        Intent intent = new Intent(activity, PermissionDelegateActivity.class);
        // The key must match the lookup in onCreate; an empty varargs call still sends an empty
        // array, not null.
        intent.putExtra("auto_request_permission", permissions);
        activity.startActivity(intent);
    }

    private String[] requestedPermissions;
    private CancelReceiver cancelReceiver = new CancelReceiver();
    private SureReceiver sureReceiver = new SureReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, which is why this call
        // precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        requestedPermissions = intent.getStringArrayExtra("auto_request_permission");
        if (requestedPermissions == null) {
            //非法参数，结束自己
            finish();
            return;
        }
        //注册弹框actionreceiver
        registerReceiver(cancelReceiver, new IntentFilter("com.jalnelix.permission.SETTING_DIALOG_CANCEL"));
        registerReceiver(sureReceiver, new IntentFilter("com.jalnelix.permission.SETTING_DIALOG_SURE"));
        // Posting runs the request on the main thread after onCreate has returned, not during
        // creation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                PermissionRequest.of(PermissionDelegateActivity.this)
                        .addPermissions(requestedPermissions)
                        .setCallback(new PermissionListener() {
                            @Override
                            public void onGranted(List<String> grantedPermission) {
                                if (callback != null) {
                                    callback.onGranted();
                                }
                                finishAndStartPendingIntent();
                            }

                            @Override
                            public void onDenied(List<String> deniedPermission) {
                                if (callback != null) {
                                    callback.onDenied();
                                }
                                finish();
                            }
                        }).request();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * finish only marks the activity for removal, and onDestroy, which nulls pendingIntent, runs
     * later, so the static is still set when read here and startActivity still works from this
     * finishing activity.
     */
    private void finishAndStartPendingIntent() {
        finish();
        if (pendingIntent == null) {
            return;
        }
        startActivity(pendingIntent);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            callback = null;
            pendingIntent = null;
        }
        // 仅在传入权限参数时才注册了receiver
        if (requestedPermissions != null) {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(sureReceiver);
        }
    }

    class SureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A confirm means the user was sent to the app settings, so the activity ends without
            // calling back.
            if ("com.jalnelix.permission.SETTING_DIALOG_SURE".equals(intent.getAction())) {
                finish();
            }
        }
    }

    class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jalnelix.permission.SETTING_DIALOG_CANCEL".equals(intent.getAction())) {
                // Unlike the confirm path, a cancel reports onDenied after finishing.
                finish();
                if (callback != null) {
                    callback.onDenied();
                }

            }
        }
    }


}
