/*
 * Defines callbacks for account-related server states and supplies a DEFAULT implementation that
 * reacts to each one. The two login handlers look up the Login adaptee through the ThorManager
 * singleton's adaptee manager and do nothing when either the context or that adaptee is null. The
 * access-right handler only shows a toast. The certification handler reads an authPageUrl from the
 * status data and opens it in an activity of the calling app's own package. Every default handler
 * returns at once on a null context.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.jalnelix.android.lib.adaptee.Login;

import org.json.JSONObject;

/**
 * Description: 处理账号相关错误码。
 */
public interface ThorAccountErrorHandler {

    /**
     * Shared instance with no fields; its two package-private helpers can only be reached from
     * inside this anonymous class.
     */
    ThorAccountErrorHandler DEFAULT = new ThorAccountErrorHandler() {
        @Override
        public void onNeedLogin(Context context, ThorStatus status) {
            if (context == null) {
                return;
            }
            // The Login adaptee is fetched on every call rather than kept, so whichever Login is
            // registered at that moment is used.
            Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
            if (login == null) {
                return;
            }
            // Logout runs before login, and both pass null as their second argument.
            login.logout(context, null);
            login.login(context, null);
        }

        @Override
        public void onNeedRefreshToken(Context context, ThorStatus status) {
            if (context == null) {
                return;
            }
            Login login = ThorManager.getInstance().getAdapteeManager().getLogin();
            if (login == null) {
                return;
            }
            // The autoRefresh result only decides whether a toast appears. Both branches log out
            // and log in again, and the failure branch adds the toast after those calls.
            boolean isOk = login.autoRefresh(context);
            if (isOk) {
                login.logout(context, null);
                login.login(context, null);
            } else {
                login.logout(context, null);
                login.login(context, null);
                Toast.makeText(context, "刷新身份令牌失败，请重新登录。", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNeedAccessRight(Context context, ThorStatus status) {
            if (context == null) {
                return;
            }
            // Without a status there is no server text, so a fixed message is shown; otherwise
            // getDescription() becomes the toast text, even when it is null.
            if (status == null) {
                Toast.makeText(context, "需要子账号权限。", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, status.getDescription(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNeedRealCertify(Context context, ThorStatus status) {
            if (context == null) {
                return;
            }
            if (status == null) {
                Toast.makeText(context, "需要实名认证。", Toast.LENGTH_SHORT).show();
                return;
            }
            // Whatever object getData() returns is turned into text with toString() and parsed as
            // JSON, so it can be either a JSON String or an object that prints as JSON.
            Object object = status.getData();
            if (object == null) {
                Toast.makeText(context, "需要实名认证。", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject data = new JSONObject(object.toString());
                // optString returns an empty string for a missing key, so a missing authPageUrl
                // ends the method here without any toast.
                String authPageUrl = data.optString("authPageUrl");
                if (authPageUrl == null || authPageUrl.length() == 0) {
                    return;
                }
                Uri uri = Uri.parse(authPageUrl);
                // A URL with no scheme, such as a bare path, is dropped without a toast.
                if (uri.getScheme() == null || uri.getScheme().length() == 0) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Because the intent is bound to this app's own package, only one of its
                // activities can handle the link. If none matches, resolveActivity returns null
                // and the method ends quietly.
                intent.setPackage(context.getPackageName());
                PackageManager packageManager = context.getPackageManager();
                if (intent.resolveActivity(packageManager) == null){
                    return;
                }
                startActivity(context, intent);
            } catch (Exception e) {
                // Any failure, including malformed JSON, falls back to a toast with the status
                // description. status cannot be null here, because the null case already returned
                // above.
                e.printStackTrace();
                Toast.makeText(context, status.getDescription(), Toast.LENGTH_SHORT).show();
            }
        }

        // Unwraps ContextWrapper layers through getBaseContext until it finds an Activity. Returns
        // null once the chain reaches a context that is not a ContextWrapper.
        Activity getActivity(Context context) {
            if (context == null) {
                return null;
            }
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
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
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context, so the flag is added only on this path.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    };

    /**
     * 需要登录，返回码：2
     *
     * @param context {@link Context}
     * @param status  {@link ThorStatus}
     */
    void onNeedLogin(Context context, ThorStatus status);

    /**
     * 需要刷新身份令牌，返回码：2 子码：31
     *
     * @param context {@link Context}
     * @param status  {@link ThorStatus}
     */
    void onNeedRefreshToken(Context context, ThorStatus status);

    /**
     * 没有权限，返回码：19
     *
     * @param context {@link Context}
     * @param status  {@link ThorStatus}
     */
    void onNeedAccessRight(Context context, ThorStatus status);

    /**
     * 需要实名认证，返回码：20
     *
     * @param context {@link Context}
     * @param status  {@link ThorStatus}
     */
    void onNeedRealCertify(Context context, ThorStatus status);

}
