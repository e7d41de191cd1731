/*
 * Two-button alert used as the settings dialog: setters fill a Bundle with the title, message and
 * button texts, and showInActivity installs it as the fragment arguments before showing. Each
 * button calls its listener, if one is set, with the platform's button index, then dismisses.
 * Listeners live only in fields, and setRetainInstance keeps this same instance, with those
 * fields, across recreation. show adds the fragment with commitAllowingStateLoss after setting two
 * private DialogFragment fields by reflection, and falls back to super.show if they cannot be
 * reached.
 */
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

/**
 *
 * 权限弹框
 */
public class WDPermissionDialog extends DialogFragment {
    public interface PositiveListener {
        void onPositiveClick(int which);
    }

    public interface NegativeListener {
        void onNegativeClick(int which);
    }
    private PositiveListener positiveListener;
    private NegativeListener negativeListener;
    private Bundle extras = new Bundle();

    public static WDPermissionDialog newInstance(){
        WDPermissionDialog fragment = new WDPermissionDialog();
        return fragment;
    }

    /**
     * Each setter returns this so calls chain; values reach the dialog only through
     * showInActivity.
     */
    public WDPermissionDialog setTitle(String title){
        extras.putString("title",title);
        return this;
    }

    public WDPermissionDialog setMessage(String message){
        extras.putString("message",message);
        return this;
    }
    public WDPermissionDialog setNegativeText(String text){
        extras.putString("negative_str",text);
        return this;
    }
    public WDPermissionDialog setPositiveText(String text){
        extras.putString("positive_str",text);
        return this;
    }
    public WDPermissionDialog setPositiveListener(PositiveListener listener){
        this.positiveListener = listener;
        return this;
    }
    public WDPermissionDialog setNegativeListener(NegativeListener listener){
        this.negativeListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the arguments must have been set by showInActivity, since bundle is used
        // below without a null check.
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bundle.getString("title"))
                .setMessage(bundle.getString("message"))
                .setNegativeButton(bundle.getString("negative_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (negativeListener != null){
                                    negativeListener.onNegativeClick(which);
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                .setPositiveButton(bundle.getString("positive_str"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (positiveListener != null){
                                    positiveListener.onPositiveClick(which);
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
        Dialog dialog = builder.create();
        // Outside touches do not close it; the back key follows the fragment's cancelable flag,
        // which showSettingsDialog turns off.
        dialog.setCanceledOnTouchOutside(false);
       return dialog;
    }

    public void showInActivity(Activity activity){
        if (activity == null){
            return;
        }
        if (activity instanceof FragmentActivity) {
            setArguments(extras);
            // Kept across a configuration change, so the recreated page's dialog still has its
            // listeners.
            setRetainInstance(true);
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A dialog already under this tag is removed first, so repeated calls replace it
            // rather than stack.
            Fragment prev = fm.findFragmentByTag("com.jalnelix.permissions.WDPermissionDialog");
            if (prev != null) {
                ft.remove(prev).commitAllowingStateLoss();
            }
            try{
                // Exceptions are swallowed, so a failed show leaves no dialog and no error.
                show(fm, "com.jalnelix.permissions.WDPermissionDialog");
            }catch (Exception e){

            }

        }
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // getSuperclass is DialogFragment only while this class has no subclass; from a subclass
        // the lookup throws and the normal show runs.
        Class clazz= this.getClass().getSuperclass();
        Field mDismissed = null;
        Field mShownByMe = null;
        try {
            mDismissed = clazz.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(this, false);
            mShownByMe = clazz.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            // Unlike the global dialog, mShownByMe is set true here while mDismissed is set false.
            // The fragment is then added with commitAllowingStateLoss, which does not throw after
            // the host has saved its state, unlike super.show.
            mShownByMe.set(this, true);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            super.show(manager,tag);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            super.show(manager,tag);
        }

    }

}
