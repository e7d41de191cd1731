/*
 * Stand-in for the maker's permission library (com.fenvolin.lib.wdpermission, not served): asks
 * the platform for the permissions a page needs, through the page's activity-result registry, and
 * reports all granted, denied, never-ask-again (denied with no rationale to show) or, before
 * asking, the rationale of the ones the platform says to explain.
 */
package com.fenvolin.lib.wdpermission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WDPermission {

    private final FragmentActivity activity;
    private PermissionListener listener;
    private ActivityResultLauncher<String[]> launcher;

    public WDPermission(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    public FragmentActivity getFragmentActivity() {
        return activity;
    }

    public void request(PermissionListener listener, String... permissions) {
        this.listener = listener;
        List<Permission> missing = new ArrayList<>();
        List<Permission> rationale = new ArrayList<>();
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(new Permission(name, false));
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                    rationale.add(new Permission(name, false));
                }
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
        } else if (!rationale.isEmpty()) {
            listener.onShowRationale(this, rationale);
        } else {
            requestProceed(missing);
        }
    }

    /** Asks the platform for the given permissions now. */
    public void requestProceed(List<Permission> permissions) {
        if (launcher == null) {
            launcher = activity.getActivityResultRegistry().register("wdpermission@" + System.identityHashCode(this),
                    new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
        }
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).name;
        }
        launcher.launch(names);
    }

    private void onResult(Map<String, Boolean> results) {
        List<Permission> denied = new ArrayList<>();
        boolean neverAsk = false;
        for (Map.Entry<String, Boolean> result : results.entrySet()) {
            if (!Boolean.TRUE.equals(result.getValue())) {
                denied.add(new Permission(result.getKey(), false));
                neverAsk |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, result.getKey());
            }
        }
        if (results.isEmpty() || !denied.isEmpty() && neverAsk) {
            listener.onNeverAskAgain(this, denied);
        } else if (!denied.isEmpty()) {
            listener.onPermissionDenied(this, denied);
        } else {
            listener.onPermissionGranted();
        }
    }
}
