/*
 * Stand-in for the host app's part at start (not in the repo): starts the stand-in of the maker's
 * server (VideoServer, 127.0.0.1 at a free port), initialises the project's thor client
 * (ThorManager) with a configuration whose host setting is the server's address and whose keys
 * are the server's, and hands out its services by name (Framework.service): upload, account (a
 * plain stand-in: the signed-in user is a main account), page (the activity on top), image (Glide)
 * and the page bus (KDRouter); it gives the older video library (VHelper) the server's address as
 * its upload setting, and an upload delegate that sends the whole file (WholeRequester) with the
 * signed-in user and token, and hands back the server's answer with the upload's scope. load
 * calls the plug-in's start-up class, which its manifest names in the application meta-data
 * "bundle_init" (a static init(Application)). The start command
 * (src/test/java/com/qualator/framework/Start) and tests call start, load and stop.
 */
package com.qualator.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvolin.jalbelor.account.api.IUnitAccountService;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.boostbus.api.IPageService;
import com.fenvolin.jalbelor.image.GlideImageService;
import com.fenvolin.lib.router.KDRouter;

import com.fenvolin.jalbelor.network.ThorFileUploadService;
import com.jalnelix.android.lib.protocol.thor.ThorConfiguration;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.server.VideoServer;
import com.jalnelix.android.lib.wdaccount.export.ACHelper;
import com.fenvolin.videolib.VConfig;
import com.fenvolin.videolib.VHelper;
import com.fenvolin.videolib.upload.IUploadCallback;
import com.fenvolin.videolib.upload.WholeRequester;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class HostServices {

    public static final String FILE_UPLOAD_SERVICE = "fileUpload_service";

    private static VideoServer server;

    private HostServices() {
    }

    /**
     * Starts the server once per process, and initialises thor with it (thor takes its first
     * configuration only). Gives the server.
     */
    public static synchronized VideoServer start(Context context, VideoServer.Settings settings) throws IOException {
        if (server == null) {
            server = VideoServer.start(settings);
        }
        Framework.attach(context);
        ThorManager.getInstance().init(Framework.appContext(), ThorConfiguration.newBuilder()
                .host(server.address())
                .appKey(server.appKey()).appSecret(server.appSecret()).encryptKey(server.encryptKey())
                .build());
        VHelper.UPLOAD_HOST = server.address();
        VConfig.getInstance().setUploadRequestDelegate((ctx, scope, file, callback) -> {
            VHelper.USER_ID = ACHelper.getUid(ctx);
            VHelper.TOKEN = ACHelper.getLoginToken(ctx);
            WholeRequester requester = new WholeRequester(file);
            requester.startUpload(new IUploadCallback() {
                @Override
                public void onFail(int from, Exception e) {
                    callback.onFail(from, e);
                }

                @Override
                public void onProgress(int progress) {
                    callback.onProgress(progress);
                }

                @Override
                public void onComplete(JSONObject answer) {
                    // the request carries no scope: the answer is given the one this upload is for
                    try {
                        answer.put("scope", scope);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    callback.onComplete(answer);
                }
            });
            return requester;
        });
        Framework.register(FILE_UPLOAD_SERVICE, new ThorFileUploadService());
        Framework.register("unitAccount_service", (IUnitAccountService) () -> false);
        Framework.register("image_service", new GlideImageService());
        Framework.register("boostbus_service", (IBoostbusService) (from, page, extras) ->
                KDRouter.activity(page).putExtras(extras).action(from));
        Pages pages = new Pages();
        ((Application) Framework.appContext()).registerActivityLifecycleCallbacks(pages);
        Framework.register("page_service", pages);
        return server;
    }

    /** Loads the plug-in: calls its start-up class. */
    public static void load(Application application) throws Exception {
        String init = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("bundle_init");
        Class.forName(init).getMethod("init", Application.class).invoke(null, application);
    }

    public static VideoServer start(Context context) throws IOException {
        return start(context, new VideoServer.Settings());
    }

    /** The host's page service: the activity last resumed, until it is destroyed. */
    private static final class Pages implements IPageService, Application.ActivityLifecycleCallbacks {
        private Activity top;

        @Override
        public Activity getTopActivity() {
            return top;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            top = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (top == activity) {
                top = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    /** Stops the server; its data goes with it. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
