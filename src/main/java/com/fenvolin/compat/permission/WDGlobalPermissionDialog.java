/*
 * Shows a centered prompt asking the user to allow the listed permissions, with a single agree
 * button and no closing on outside touch. Callers chain newInstance, setListener and
 * setPermissions, then call showInActivity. showInActivity copies the collected extras into the
 * fragment arguments that onCreateDialog reads. Agree calls the listener with 0 and then
 * dismisses; PermissionUtils uses this to re-request. show adds the fragment with
 * commitAllowingStateLoss after resetting two private DialogFragment fields by reflection, and
 * falls back to the normal show if they cannot be reached.
 */
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

/**
 * 全局权限弹框
 */
public class WDGlobalPermissionDialog extends DialogFragment {

    public interface AgreeListener {
        void onAgreeClick(int which);
    }

    /**
     * Held only in this field, not in the arguments, so an instance rebuilt by the framework has
     * no listener, while the text survives because it travels in the arguments.
     */
    private AgreeListener listener;
    private Bundle extras = new Bundle();

    public static WDGlobalPermissionDialog newInstance() {
        WDGlobalPermissionDialog fragment = new WDGlobalPermissionDialog();
        return fragment;
    }

    /**
     * Takes display text, such as the joined descriptions from PermissionUtils, not permission
     * names; it reaches the dialog only after showInActivity sets the arguments.
     */
    public WDGlobalPermissionDialog setPermissions(String permission) {
        extras.putString("permissions", permission);
        return this;
    }

    public WDGlobalPermissionDialog setListener(AgreeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.wd_permission_tips_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WDPermissionDialogTheme);
        builder.setView(root);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        View agree = root.findViewById(R.id.tv_agree_img);
        TextView text = (TextView) root.findViewById(R.id.text_tip);
        Bundle bundle = getArguments();
        // Without arguments or with empty text, the text from the layout stays.
        if (bundle != null) {
            String permissions = bundle.getString("permissions");
            if (!TextUtils.isEmpty(permissions)) {
                text.setText(String.format("为了帮助您安全地使用示例应用\n需要您允许我们获取%s权限", permissions));
            }
        }
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, with which fixed at 0.
                if (listener != null) {
                    listener.onAgreeClick(0);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        //居中弹出
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);
        return dialog;
    }

    public void showInActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only FragmentActivity hosts get a dialog; any other Activity is ignored without notice.
        if (activity instanceof FragmentActivity) {
            setArguments(extras);
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any earlier dialog under this tag is removed first, so repeated calls leave a single
            // one.
            Fragment prev = fm.findFragmentByTag("com.jalnelix.permissions.WDGlobalPermissionDialog");
            if (prev != null) {
                ft.remove(prev).commitAllowingStateLoss();
            }
            try {
                // Exceptions from show are swallowed, so a failure shows nothing and reports
                // nothing.
                show(fm, "com.jalnelix.permissions.WDGlobalPermissionDialog");
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // getSuperclass is DialogFragment only while this class has no subclass; from a subclass
        // the field lookup throws and the normal show runs.
        Class clazz = this.getClass().getSuperclass();
        Field mDismissed = null;
        Field mShownByMe = null;
        try {
            mDismissed = clazz.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            // mDismissed and mShownByMe are both set false here, before adding with
            // commitAllowingStateLoss, which, unlike the commit in super.show, does not throw once
            // the host has saved its state.
            mDismissed.set(this, false);
            mShownByMe = clazz.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(this, false);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            super.show(manager, tag);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            super.show(manager, tag);
        }

    }

}
