/*
 * Registers a test page under the action "TestVideoPage" in Robolectric's package manager. It
 * routes there through KDRouter from a plain caller activity, with extras and request code 7, and
 * checks the intent that gets started. The page then sets a result and finishes. The test asserts
 * that the callback wrapped in VideoRouteCallbackWrapper hears the route intent, RESULT_OK, and a
 * bundle with status 0 and the page's data string under "result".
 */
package com.fenvolin.jalbelor.video.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.fenvolin.jalbelor.R;
import com.fenvolin.jalbelor.video.VideoScopedActivity;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A page that a route service opens through KDRouter (as UNIBaseVideoService does: extras, request
 * code, VideoRouteCallbackWrapper) hands its result back to the route's caller, wrapped.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteResultTest {

    /** A page of the plug-in's kind, declared under a route name as the manifest declares pages. */
    public static class Page extends VideoScopedActivity {
    }

    @Test
    public void pageResultReachesRouteCallbackWrapped() {
        Application app = RuntimeEnvironment.getApplication();
        // Page is declared to the shadow package manager with a theme and an intent filter for
        // "TestVideoPage". The route name passed to KDRouter below is matched against that filter,
        // and the started component is asserted to be Page.
        ComponentName component = new ComponentName(app, Page.class);
        ActivityInfo info = new ActivityInfo();
        info.name = component.getClassName();
        info.packageName = app.getPackageName();
        info.theme = R.style.WDPermissionTheme;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter("TestVideoPage"));

        // Holds the intent, result code and data. An array is used because the anonymous callback
        // can only write through effectively final locals.
        Object[] heard = new Object[3];
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("vid", "v1");
        // The "_service" extra of 4 and request code 7 travel with the extras bundle. All three
        // are read back from the started intent below.
        KDRouter.activity("TestVideoPage").putExtras(extras).putExtra("_service", 4)
                .setCallback(new VideoRouteCallbackWrapper(new IRouteResultCallback() {
                    @Override
                    public void onResult(RouteIntent intent, int resultCode, Bundle data) {
                        heard[0] = intent;
                        heard[1] = resultCode;
                        heard[2] = data;
                    }

                    @Override
                    public void onException(RouteIntent intent, Exception e) {
                        // A routing failure fails the test at once instead of leaving heard empty.
                        throw new AssertionError(e);
                    }
                })).action(caller, 7);

        // Robolectric records the start instead of launching it. The recorded intent is then used
        // to build the real page.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(Page.class.getName(), started.intent.getComponent().getClassName());
        Page page = Robolectric.buildActivity(Page.class, started.intent).setup().get();
        assertEquals("v1", page.getIntent().getStringExtra("vid"));
        assertEquals(4, page.getIntent().getIntExtra("_service", 0));
        // Nothing is delivered while the page is still open; the callback fires only once the page
        // finishes.
        assertNull(heard[0]);

        // The data string is handed over as it is. After finish it comes back in the wrapper's
        // bundle under "result", next to a status of 0.
        page.setSupportCallbackResult(Activity.RESULT_OK, new Intent().putExtra("data", "{\"vid\":\"v1\"}"));
        page.finish();
        assertEquals(7, ((RouteIntent) heard[0]).getRequestCode());
        assertEquals("v1", ((RouteIntent) heard[0]).getStringExtra("vid"));
        assertEquals(Activity.RESULT_OK, heard[1]);
        assertEquals(0, ((Bundle) heard[2]).getInt("status"));
        assertEquals("{\"vid\":\"v1\"}", ((Bundle) heard[2]).getString("result"));
        // The page also keeps RESULT_OK as its own result code, alongside what the callback heard.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
