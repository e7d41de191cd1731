/*
 * Static helpers shared by the permission activities and dialogs: checking grant state, filtering
 * ungranted names, turning names into localized descriptions, and building the settings dialog.
 * Checks go through ContextCompat and ActivityCompat. isPermissionGranted counts a permission as
 * granted when the name is empty or PermissionCompat.needsRuntimePermission() reports false, so
 * allGranted and filterUngranted inherit that rule. requestPermissions uses request code 100,
 * which WDPermissionActivity handles itself. describePermission feeds both the numbered settings
 * message from buildMessage and the joined names in the rationale dialog.
 */
package com.fenvolin.compat.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The platform result is false both for a permission never asked and for one denied with
     * do-not-ask-again. That is why WDPermissionActivity falls back to the settings dialog when no
     * ungranted permission reports true.
     */
    static boolean shouldShowRationale(Activity activity , String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Whether any permissions should show rationale or not.
     *
     * @param permissions permissions
     */
    static boolean anyShouldShowRationale(Activity activity,List<String> permissions) {
        // Stops at the first true; an empty list gives false.
        for (final String permission : permissions) {
            if (shouldShowRationale(activity,permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有权限都已被获取
     * @param permissionList 权限列表
     * @return true 都已被获取，false 有权限被拒绝。
     */
    static boolean allGranted(Context context ,List<String> permissionList) {
        // An empty list gives true, and names that isPermissionGranted accepts outright, such as
        // empty strings, never fail the check.
        for (final String permission : permissionList) {
            if (!isPermissionGranted(context,permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Filter ungranted permissions
     *
     * @param context     Context
     * @param permissions permissions
     * @return ungranted permission list
     */
    static ArrayList<String> filterUngranted(Context context, List<String> permissions) {
        // A null context yields an empty list, which callers read as nothing left to request;
        // otherwise input order and duplicates are kept.
        if (context == null) {
            return new ArrayList<>();
        }
        ArrayList<String> result = new ArrayList<>();
        for (final String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                result.add(permission);
            }
        }
        return result;
    }

    static boolean resultsAllGranted(int[] grantResults) {
        // An empty array, which the platform delivers when the request is interrupted, counts as
        // not granted rather than trivially all granted.
        if (grantResults.length <= 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            // Only PERMISSION_DENIED fails; any other value passes.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permission check {@link Manifest.permission ManifestPermission}
     */
    static boolean isPermissionGranted(Context context, String permission) {
        // Null or empty names count as granted, so they drop out of filterUngranted.
        if (TextUtils.isEmpty(permission)) {
            return true;
        }
        // When PermissionCompat.needsRuntimePermission() reports false, the self-check is skipped
        // and every permission counts as granted.
        if (PermissionCompat.needsRuntimePermission() && ContextCompat.checkSelfPermission(context,
                permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Requests permissions.
     *
     * @param permissions permissions
     */
    static void requestPermissions(final Activity activity, final String... permissions) {
        // A null activity or array makes this a no-op, so no result callback follows.
        if (activity == null || permissions == null) {
            return;
        }
        // Request code 100 must match the check in
        // WDPermissionActivity.onRequestPermissionsResult; any other code goes to the superclass
        // handler there.
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }

    private static void showRationaleDialog(final Activity activity,final PermissionResultCallback callback, final String[] rationalePermissions) {
        // Posted so that the dialog is built on the main thread after the current work returns.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                StringBuilder permissionDesc = new StringBuilder();
                // For CAMERA and RECORD_AUDIO this gives the camera description, "和", then the
                // microphone description; the joiner goes only between entries, never after the
                // last one.
                int index = 0;
                while (index < rationalePermissions.length) {
                    permissionDesc.append(PermissionUtils.describePermission(activity, rationalePermissions[index]));
                    if (index != rationalePermissions.length - 1) {
                        permissionDesc.append("和");
                    }
                    index++;
                }
                WDGlobalPermissionDialog.newInstance().setListener(new WDGlobalPermissionDialog.AgreeListener() {
                    @Override
                    public void onAgreeClick(int which) {
                        // Agreeing re-requests only the names shown in this dialog.
                        PermissionRequest.of(activity)
                                .addPermissions(rationalePermissions)
                                .setCallback(new PermissionListener() {
                                    @Override
                                    public void onGranted(List<String> grantedPermission) {
                                        callback.onResult(true);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermission) {
                                        // On denial the dialog is built again from the names still
                                        // ungranted; the callback here is only ever given true.
                                        ArrayList<String> ungrantedList = PermissionUtils.filterUngranted(activity, deniedPermission);
                                        String[] ungranted = new String[ungrantedList.size()];
                                        PermissionUtils.showRationaleDialog(activity,callback,ungrantedList.toArray(ungranted));
                                    }
                                }).request();
                    }
                }).setPermissions(permissionDesc.toString()).showInActivity(activity);
            }
        });
    }


    /**
     * Build message
     *
     * @param context     Context
     * @param permissions permissions
     * @return Permission description message
     */
    static String buildMessage(Context context, List<String> permissions, int headerRes, int footerRes) {
        // PermissionCompat.normalize runs on the caller's list before its size is read, so what is
        // counted below is whatever normalize leaves.
        PermissionCompat.normalize(permissions);
        int permissionSize = permissions.size();
        StringBuilder permissionDesc = new StringBuilder();
        List<String> descList = new ArrayList<>();
        int index = 0;
        while (index < permissionSize) {
            String desc = PermissionUtils.describePermission(context, permissions.get(index));
            // Several permissions share one description: READ_CONTACTS and WRITE_CONTACTS both
            // give the contacts text, so [CAMERA, READ_CONTACTS, WRITE_CONTACTS] yields two
            // entries. All unmatched names share the empty description and add at most one entry.
            if (!descList.contains(desc)) {
                descList.add(desc);
            }
            index++;
        }
        int descSize = descList.size();
        index = 0;
        while (index < descSize) {
            // Numbering starts at 1: camera and contacts render as "1.camera text" and "2.contacts
            // text", each followed by a newline.
            permissionDesc.append(String.valueOf(index + 1));
            permissionDesc.append(".");
            permissionDesc.append(descList.get(index));
            permissionDesc.append("\n");
            index++;
        }
        String header = "";
        String footer = "";
        // If the header lookup throws, both stay empty; if only the footer throws, the header is
        // kept and the footer stays empty.
        try {
            header = context.getResources().getString(headerRes);
            footer = context.getResources().getString(footerRes);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Result order: prefix, header, newline, the numbered lines each ending in a newline,
        // another newline, footer.
        return PermissionCompat.getPrefix(context) + header + "\n" +
                permissionDesc.toString() + "\n" + footer;
    }

    /**
     * Build dialog message
     *
     * @param context     Context
     * @param permissions permissions
     * @return Build settings dialog message
     */
    static String buildDialogMessage(Context context, List<String> permissions) {
        // Uses permission_header and permission_end, not the variants numbered 2.
        return PermissionUtils.buildMessage(context, permissions, R.string.permission_header, R.string.permission_end);
    }

    /**
     * According to the permission, display different permission descriptions.
     *
     * @param context    Context
     * @param permission permission {@link Manifest.permission ManifestPermission}
     * @return The permission description, or an empty string.
     */
    static String describePermission(Context context, String permission) {
        String description = "";
        int permissionRes = 0;
        // The mapping is many-to-one, with voicemail matched by its literal name; a name outside
        // every case leaves permissionRes at 0.
        switch (permission) {
            case Manifest.permission.CAMERA:
                permissionRes = R.string.permission_desc_camera;
                break;

            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
            case Manifest.permission.READ_CONTACTS:
                permissionRes = R.string.permission_desc_contacts;
                break;

            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
                permissionRes = R.string.permission_desc_sms;
                break;

            case Manifest.permission.RECORD_AUDIO:
                permissionRes = R.string.permission_desc_microphone;
                break;

            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionRes = R.string.permission_desc_storage;
                break;

            case Manifest.permission.BODY_SENSORS:
                permissionRes = R.string.permission_desc_sensors;
                break;

            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                permissionRes = R.string.permission_desc_location;
                break;

            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                permissionRes = R.string.permission_desc_calendar;
                break;

            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.USE_SIP:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
                permissionRes = R.string.permission_desc_phone;
                break;

            case Manifest.permission.READ_PHONE_STATE:
                permissionRes = R.string.permission_desc_phone_state;
                break;
        }
        // 0 serves as the no-match marker, so no resource lookup is tried and the empty string is
        // returned.
        if (permissionRes == 0) {
            return description;
        }
        try {
            description = context.getResources().getString(permissionRes);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return description;
    }


    static void showSettingsDialog(final Activity activity, String message,WDPermissionDialog.PositiveListener positiveListener
    ,WDPermissionDialog.NegativeListener negativeListener) {
        String cancelStr =  "取消";
        String settingStr = "设置";
        String helpStr =  "帮助";
        // Any failing lookup leaves all three labels at their defaults: lookups after the failure
        // never run, and the catch resets the two earlier ones.
        try {
            helpStr = activity.getResources().getString(R.string.permission_help);
            cancelStr = activity.getResources().getString(R.string.permission_cancel);
            settingStr = activity.getResources().getString(R.string.permission_setting);
        } catch (Resources.NotFoundException e) {
            helpStr = "帮助";
            cancelStr = "取消";
        }
        WDPermissionDialog dialog = WDPermissionDialog.newInstance();
        // Not cancelable, so the back key cannot close it and the user has to pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setTitle(helpStr).setTitle(helpStr)
                .setMessage(message)
                .setNegativeText(cancelStr)
                .setPositiveText(settingStr)
                .setNegativeListener(negativeListener)
                .setPositiveListener(positiveListener)
                .showInActivity(activity);
    }


}
