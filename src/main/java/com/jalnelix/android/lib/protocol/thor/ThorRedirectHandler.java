/*
 * Receives redirect statuses through onRedirect; the DEFAULT implementation turns one into a
 * screen opened inside the app. It acts only when the status sub-code equals REDIRECT_H5 and the
 * status data, read as JSON, holds a "redirect" URL with a scheme. It then opens that URL with
 * ACTION_VIEW, limited to the app's own package. Any parse or start error is logged and dropped.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;

public interface ThorRedirectHandler {

    ThorRedirectHandler DEFAULT = new ThorRedirectHandler() {
        @Override
        public void onRedirect(Context context, String scope, String name, String version, ThorStatus status) {

            if (context == null) {
                return;
            }

            if (status == null) {
                return;
            }

            // Only the sub-code is compared; the main code is not checked.
            if (status.getSubCode() != ThorCode.REDIRECT_H5.getSubCode()) {
                return;
            }

            Object data = status.getData();
            if (data == null) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(data.toString());
                // optString gives an empty string for a missing key, which the length check then
                // rejects.
                String redirect = jsonObject.optString("redirect");
                if (redirect == null || redirect.length() == 0) {
                    return;
                }

                Uri uri = Uri.parse(redirect);
                if (uri.getScheme() == null || uri.getScheme().length() == 0) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Limits resolution to activities in this app, so the URL cannot open another app.
                intent.setPackage(context.getPackageName());

                PackageManager packageManager = context.getPackageManager();
                // Returns here when no activity matches, instead of letting startActivity throw.
                ComponentName componentName = intent.resolveActivity(packageManager);
                if (componentName == null) {
                    return;
                }

                startActivity(context, intent);

            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        // Follows the ContextWrapper chain through base contexts until it reaches an Activity. A
        // context that is not a wrapper ends the search with null.
        Activity getActivity(Context context) {

            if (context == null) {
                return null;
            } else if (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                return getActivity(((ContextWrapper) context).getBaseContext());
            }

            return null;
        }

        void startActivity(Context context, Intent intent) {

            if (context == null) {
                return;
            }

            Activity activity = getActivity(context);
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    };

    void onRedirect(Context context, String scope, String name, String version, ThorStatus status);
}
