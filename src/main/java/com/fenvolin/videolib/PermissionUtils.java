/*
 * Shows a single non-cancelable dialog explaining why denied runtime permissions are needed, with
 * each Android permission name mapped to a string resource. shownRationaleDlg asks
 * getPRationaleTip for the message, which drops granted entries and joins a tip for each remaining
 * one through getPermissionTip. The static mRationaleDialog is shared across calls, so a second
 * request while the dialog is showing is ignored. Cancel clears that reference and finishes the
 * given activity. The positive button hands the same denied list back to
 * WDPermission.requestProceed.
 */
package com.fenvolin.videolib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import androidx.appcompat.app.AlertDialog;

import com.fenvolin.lib.wdpermission.Permission;
import com.fenvolin.lib.wdpermission.WDPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限相关工具类
 */

public class PermissionUtils {
    /**
     * Held across calls. A new dialog is built only when this is null or no longer showing.
     */
    private static Dialog mRationaleDialog;

    //授权不成功时显示
    public static void shownRationaleDlg(final WDPermission helper, final List<Permission> deniedPermissions, final Activity activity) {
        if (mRationaleDialog == null || !mRationaleDialog.isShowing()) {
            // The dialog is built on the helper's FragmentActivity, while the cancel button
            // finishes the separately passed activity.
            mRationaleDialog = new AlertDialog.Builder(helper.getFragmentActivity())
                    .setTitle("")
                    .setMessage(getPRationaleTip(helper.getFragmentActivity(), deniedPermissions))
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //用户放弃授权，不再授权
                            mRationaleDialog = null;
                            activity.finish();
                        }
                    })
                    .setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //用户还想使用本功能，去给与授权
                            helper.requestProceed(deniedPermissions);
                        }
                    })
                    .create();
            // Back presses and outside touches cannot dismiss it, so the user must pick one of the
            // two buttons.
            mRationaleDialog.setCancelable(false);
            mRationaleDialog.setCanceledOnTouchOutside(false);
            mRationaleDialog.show();
        }
    }


    /**
     * Returns "" for an empty list or when every entry is granted; the dialog then shows an empty
     * message.
     */
    private static String getPRationaleTip(Context mContext, List<Permission> permissionResults) {
        if (permissionResults.size() == 0) {
            return "";
        }

        //去除就古权限中返回true的情况
        List<Permission> permissionList = new ArrayList<>();
        for (int i = 0; i < permissionResults.size(); i++) {
            if (!permissionResults.get(i).granted) {
                permissionList.add(permissionResults.get(i));
            }
        }
        if (permissionList.size() == 0) {
            return "";
        }

        StringBuilder rationaleStringBuilder = new StringBuilder();
        rationaleStringBuilder.append("为了保证你正常、安全地使用，请允许我们");
        // One denied permission reads as a single sentence: the prefix plus its tip. Several
        // become a numbered list after a blank line. For example, two denied permissions give
        // "...使用以下权限：\n\n1.<tip A>\n2.<tip B>", with no newline after the last item.
        if (permissionList.size() == 1) {
            rationaleStringBuilder.append(getPermissionTip(mContext, permissionList.get(0).name));
        } else {
            rationaleStringBuilder.append("使用以下权限：").append("\n\n");
            for (int i = 0; i < permissionList.size(); i++) {
                Permission p = permissionList.get(i);
                rationaleStringBuilder.append((i + 1)).append(".").append(getPermissionTip(mContext, p.name));
                if (i != permissionList.size() - 1) {
                    rationaleStringBuilder.append("\n");
                }
            }
        }
        return rationaleStringBuilder.toString();
    }

    private static String getPermissionTip(Context mContext, String permissionName) {
        int resId = 0;
        // Permissions are grouped so that members of a group share one tip; for example,
        // READ_CONTACTS and GET_ACCOUNTS both map to permission_tip_contacts. Names not listed
        // leave resId at 0.
        switch (permissionName) {
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                resId = R.string.permission_tip_calendar;
                break;
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
                resId = R.string.permission_tip_contacts;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                resId = R.string.permission_tip_location;
                break;
            case Manifest.permission.BODY_SENSORS:
                resId = R.string.permission_tip_sensors;
                break;
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                resId = R.string.permission_tip_sms;
                break;
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.USE_SIP:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
            // Matched as a literal string rather than a Manifest constant.
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
            case Manifest.permission.READ_PHONE_STATE:
                resId = R.string.permission_tip_phone;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                resId = R.string.permission_tip_storage;
                break;
            case Manifest.permission.RECORD_AUDIO:
                resId = R.string.permission_tip_microphone;
                break;
            case Manifest.permission.CAMERA:
                resId = R.string.permission_tip_camera;
                break;
        }
        String tip = "";
        // A resId of 0 means no mapping, so the tip stays "" and no resource lookup is made. A
        // missing resource is printed and also yields "".
        if (resId != 0) {
            try {
                tip = mContext.getResources().getString(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return tip;
    }

}
