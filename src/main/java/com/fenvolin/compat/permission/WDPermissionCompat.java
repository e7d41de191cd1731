/*
 * Static helpers that check, filter and request runtime permissions, and build the text and
 * dialogs shown around them. hasPermission is the base check, and hasPermissions and
 * filterDeniedPermissions build on it. It counts an empty name as granted, and also any name when
 * PermissionCompat reports that runtime permissions are not needed. requestNecessityPermissions
 * validates its arguments and gets the permission list from WDPermissionChecker. If any of those
 * permissions are missing, it posts a global dialog whose agree button starts a WDPermissions
 * request. A denial re-enters the dialog builder with the denied permissions that are still not
 * held. getPermissionDesc maps permission names to string resources, which feed both the dialog
 * text and the numbered messages from generateMessage.
 */
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions compat tools
 */
public class WDPermissionCompat {

    private WDPermissionCompat() {
        // Throwing, rather than only being private, also blocks creation through reflection, since
        // every member is static.
        throw new RuntimeException("Stub!");
    }

    /**
     * Judgment particular permission or permissions passed in is worth remind
     *
     * @param activity
     * @param permission
     * @return
     */
    static boolean isShowRationaleUI(Activity activity, String permission) {
        // Delegates to ActivityCompat, which returns true when the system advises explaining the
        // permission before asking again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    static boolean isShowRationaleUI(Activity activity, List<String> permissions) {
        // Returns true at the first permission that warrants a rationale, so an empty list yields
        // false.
        for (int i = 0, count = permissions.size(); i < count; i++) {
            if (isShowRationaleUI(activity, permissions.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether permissions
     *
     * @param context
     * @param permissions
     * @return
     */
    static boolean hasPermissions(Context context, List<String> permissions) {
        // All-or-nothing: the first missing permission returns false, and an empty list counts as
        // fully granted.
        for (int i = 0, count = permissions.size(); i < count; i++) {
            if (!hasPermission(context, permissions.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Can think of as a need to request the authorization
     *
     * @param context
     * @param permissions
     */
    static ArrayList<String> filterDeniedPermissions(Context context, List<String> permissions) {
        // A null context yields an empty list, meaning nothing to request, instead of failing
        // inside the checks below.
        if (context == null) {
            return new ArrayList<>();
        }
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // Keeps input order and duplicates, and only drops permissions hasPermission reports as
        // held.
        for (int i = 0, count = permissions.size(); i < count; i++) {
            String permission = permissions.get(i);
            if (!hasPermission(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * Whether to get permission
     *
     * @param grantResults
     * @return
     */
    static boolean isPermissionGranted(int[] grantResults) {
        int count = grantResults.length;
        // Android can deliver an empty results array when the request is interrupted, and that
        // case is treated as not granted.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Any single denial fails the whole set. For example, {GRANTED, DENIED} returns
                // false at index 1.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Whether permissions
     *
     * @param context
     * @param permission
     * @return
     */
    static boolean hasPermission(Context context, String permission) {
        // If the app will be greater than or equal to 23 permission and run at the version of the android system to determine whether to granted or also
        return TextUtils.isEmpty(permission) || (!PermissionCompat.needsRuntimePermission() || ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request permission
     *
     * @param activity
     * @param permissions
     */
    static void requestPermissions(Activity activity, String... permissions) {
        // A null activity or array is ignored silently rather than thrown, unlike
        // requestNecessityPermissions.
        if(activity == null || permissions == null) {
            return;
        }
        // The request code is fixed at 100, so any result handler matching on the code must use
        // the same value.
        ActivityCompat.requestPermissions(activity, permissions, 100);
    }

    /**
     * Permissions get callback, authorization ways as a done
     * @param activity
     * @param callback
     */
    public static void requestNecessityPermissions(Activity activity,
                                                   OnNecessityPermissionCallback callback) {
        // The three checks throw the unchecked WDPermissionException before any work starts.
        if (activity == null) {
            throw new WDPermissionException("Activity can not be null!");
        }

        // Required because WDPermissions hands results to the listener stored in
        // WDPermissionActivity.permissionCallback, and other activities would never hear back.
        if (!(activity instanceof WDPermissionActivity)) {
            throw new WDPermissionException("The activity must be WDPermissionActivity instance");
        }
        if (callback == null) {
            throw new WDPermissionException("OnNecessityPermissionCallback can not be null!");
        }
        final String[] requestPermissions = WDPermissionChecker.getCheckPermissions();
        // With nothing configured to check, the caller proceeds at once. False here and at the
        // already-granted exit marks that no dialog or request happened, and true is passed only
        // from the dialog path.
        if (requestPermissions == null || requestPermissions.length == 0) {
            callback.onGranted(false);
            return;
        }
        boolean isGranted = WDPermissionChecker.checkPermission(activity, requestPermissions);
        if (isGranted) {
            callback.onGranted(false);
            return;
        }
        // try to build permission dialog
        buildGlobalPermissionDialog(activity, callback, requestPermissions);
    }

    /**
     * build the global permission dialog
     * @param activity
     * @param callback
     * @param requestPermissions
     */
    private static void buildGlobalPermissionDialog(final Activity activity, final OnNecessityPermissionCallback callback,
                                                    final String[] requestPermissions) {
        // Posting onto the decor view queues the dialog work on the UI thread, so it runs after
        // the current call returns.
        View rootView = activity.getWindow().getDecorView();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                // Joins the descriptions with the separator string between entries but not after
                // the last. For example, camera plus storage gives "<camera desc>", the separator,
                // then "<storage desc>". An unmapped permission contributes an empty string.
                for(int i = 0; i < requestPermissions.length; i++) {
                    stringBuilder.append(getPermissionDesc(activity, requestPermissions[i]));
                    if(i != requestPermissions.length - 1) {
                        stringBuilder.append("和");
                    }
                }
                WDGlobalPermissionDialog.newInstance()
                        .setListener(new WDGlobalPermissionDialog.AgreeListener() {
                            @Override
                            public void onAgreeClick(int which) {
                                // Each agree click builds a fresh WDPermissions request, and its
                                // listener replaces whatever permissionCallback the activity held
                                // before.
                                WDPermissions.init(activity)
                                        .withPermissions(requestPermissions)
                                        .setPermissionListener(new PermissionListener() {
                                            @Override
                                            public void onGranted(List<String> granted) {
                                                // True tells the caller the permissions were
                                                // obtained through the dialog flow rather than
                                                // already held.
                                                callback.onGranted(true);
                                            }

                                            @Override
                                            public void onDenied(List<String> denied) {
                                                // Re-checks the denied list against the current
                                                // state so the next dialog names only what is still
                                                // missing. Each round waits for the user again, with
                                                // no limit on rounds.
                                                List<String> refuseList = filterDeniedPermissions(activity, denied);
                                                String[] newPermissions = new String[refuseList.size()];
                                                buildGlobalPermissionDialog(activity, callback, refuseList.toArray(newPermissions));
                                            }
                                        })
                                        .request();
                            }
                        })
                        .setPermissions(stringBuilder.toString())
                        .showInActivity(activity);
            }
        });
    }

    /**
     * Permissions get callback, authorization ways as a done
     *
     * @param activity
     * @param permissions
     * @param callback
     */
    @Deprecated
    public static void requestNecessityPermissions(Activity activity, List<String> permissions, OnNecessityPermissionCallback callback) {
        // The permissions argument is ignored, and the list always comes from WDPermissionChecker
        // as in the two-argument form.
        requestNecessityPermissions(activity, callback);
    }

    /**
     * Generic information prompt
     *
     * @param context
     * @param rejectedPermissions
     * @return
     */
    static String generateMessage(Context context, List<String> rejectedPermissions, int headerResId, int endResId) {
        // Rejects a null list up front, before the loop would dereference it.
        PermissionCompat.checkNotNull(rejectedPermissions);
        int count = rejectedPermissions.size();
        StringBuilder builder = new StringBuilder();
        List<String> tipList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String permission = rejectedPermissions.get(i);
            String desc = getPermissionDesc(context, permission);
            // Several permissions share one description, so the descriptions are deduplicated. For
            // example, READ_CONTACTS plus WRITE_CONTACTS produce a single contacts line.
            if (!tipList.contains(desc)) {
                tipList.add(desc);
            }
        }
        int size = tipList.size();
        // Numbers each unique description from 1. For example, [CAMERA, READ_SMS, SEND_SMS] yields
        // "1.<camera>\n2.<sms>\n".
        for (int i = 0; i < size; i++) {
            builder.append(String.valueOf(i + 1));
            builder.append(".");
            builder.append(tipList.get(i));
            builder.append("\n");
        }
        String header = "";
        String end = "";
        // If the header lookup fails, both header and end stay empty. If only the end lookup
        // fails, the header is kept and the end stays empty.
        try {
            header = context.getResources().getString(headerResId);
            end = context.getResources().getString(endResId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // The final layout is the prefix and header on one line, the numbered list, a blank line,
        // then the closing text.
        return PermissionCompat.getPrefix(context) + header + "\n" + builder.toString() + "\n" + end;
    }

    /**
     * Generic prompts
     *
     * @param context
     * @param rejectedPermissions
     * @return
     */
    static String generateHelpMessage(Context context, List<String> rejectedPermissions) {
        // Uses the library's default header and footer resources around the numbered list.
        return generateMessage(context, rejectedPermissions, R.string.permission_header, R.string.permission_end);
    }

    static String getPermissionDesc(Context context, String permission) {
        // Zero works as the "no mapping" marker because generated resource IDs are never 0.
        int desc = 0;
        switch (permission) {
            case "android.permission.CAMERA":
                desc = R.string.permission_desc_camera;
                break;
            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
                desc = R.string.permission_desc_contacts;
                break;
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_MMS":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.SEND_SMS":
                desc = R.string.permission_desc_sms;
                break;
            case "android.permission.RECORD_AUDIO":
                desc = R.string.permission_desc_microphone;
                break;
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                desc = R.string.permission_desc_storage;
                break;
            case "android.permission.BODY_SENSORS":
                desc = R.string.permission_desc_sensors;
                break;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                desc = R.string.permission_desc_location;
                break;
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                desc = R.string.permission_desc_calendar;
                break;
            case "android.permission.READ_CALL_LOG":
            case "android.permission.CALL_PHONE":
            case "android.permission.WRITE_CALL_LOG":
            case "android.permission.USE_SIP":
            case "android.permission.PROCESS_OUTGOING_CALLS":
            // This voicemail permission lives under a different namespace from the others but
            // still shares the phone description.
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
                desc = R.string.permission_desc_phone;
                break;
            case "android.permission.READ_PHONE_STATE":
                desc = R.string.permission_desc_phone_state;
                break;
        }
        String tip = "";
        // Unmapped permissions return an empty string without touching resources.
        if (desc == 0) {
            return tip;
        }
        // A missing resource is only logged, and the empty string is returned instead.
        try {
            tip = context.getResources().getString(desc);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return tip;
    }

    /**
     * Permissions setting dialog
     *
     * @param activity
     * @param message
     * @param positiveClickListener
     * @param negativeClickListener
     */
    static void showPermissionSettingDialog(Activity activity, String message, WDPermissionDialog.PositiveListener positiveClickListener, WDPermissionDialog.NegativeListener negativeClickListener) {
        String title;
        String cancel;
        // Only setting gets a default before the try, because it is the last lookup and the catch
        // block does not assign it.
        String setting = "设置";
        try {
            title = activity.getResources().getString(R.string.permission_help);
            cancel = activity.getResources().getString(R.string.permission_cancel);
            setting = activity.getResources().getString(R.string.permission_setting);
        } catch (Resources.NotFoundException e) {
            // The fallback literals replace title and cancel together, even if only a later lookup
            // failed.
            title = "帮助";
            cancel = "取消";
        }
        WDPermissionDialog dialog = WDPermissionDialog.newInstance();
        // Set before showing, so the dialog is marked non-cancelable and the user is meant to
        // answer through its buttons.
        dialog.setCancelable(false);
        // The positive button carries the settings text and listener, and the negative button
        // carries cancel.
        dialog.setTitle(title)
                .setTitle(title)
                .setMessage(message)
                .setNegativeText(cancel)
                .setPositiveText(setting)
                .setNegativeListener(negativeClickListener)
                .setPositiveListener(positiveClickListener)
                .showInActivity(activity);
    }

}
