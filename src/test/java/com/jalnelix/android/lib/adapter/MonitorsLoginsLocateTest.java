/*
 * Checks three adapter families against the app's test state. Each Login reports the local user,
 * refreshes to a new token, and after logout is neither signed in nor able to refresh. The
 * monitors forward one request record either to analytics events or to the log. The location
 * adapter first starts a request, then answers from the fix saved once the main looper has run.
 * The login steps must stay in this order because logout changes what isLogin and refreshToken
 * return afterwards.
 */
package com.jalnelix.android.lib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalnelix.android.lib.adaptee.Locate;
import com.jalnelix.android.lib.adaptee.Login;
import com.jalnelix.android.lib.adaptee.Monitor;
import com.jalnelix.android.lib.ut.WDUT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonitorsLoginsLocateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachLoginHasTheLocalUserAndSignsOut() {
        for (Login login : new Login[]{new VDBJLogin(), new VDHZLogin(), new VDUniversalLogin()}) {
            String name = login.getClass().getSimpleName();
            assertTrue(name, login.isLogin(context));
            assertEquals(name, "local_user", login.getUID(context));
            // The token is kept so the check after refreshing can show it changed.
            String token = login.getAccessToken(context);
            assertTrue(name, login.refreshToken(context));
            assertNotEquals(name, token, login.getAccessToken(context));

            assertTrue(name, login.logout(context, null));
            assertFalse(name, login.isLogin(context));
            assertFalse(name, login.refreshToken(context));
        }
    }

    @Test
    public void thorRequestsReachTheAnalyticsAsTraceEvents() {
        // request_time 35 is expected to appear as arg1, and status 1 is the only value that can
        // produce failed=false.
        Map<String, String> params = new HashMap<>();
        params.put("status", "1");
        params.put("request_time", "35");
        for (Monitor monitor : new Monitor[]{new VDHZMonitor(false), new VDUniversalMonitor(false)}) {
            monitor.track("thor", params);
            List<Object> events = WDUT.getEvents();
            // Only the newest event is checked, so events left by the other monitor or by earlier
            // tests do not matter.
            String last = events.get(events.size() - 1).toString();
            assertTrue(last, last.startsWith("trace 3103 page=thor arg1=35"));
            assertTrue(last, last.contains("failed=false"));
        }
        new VDBJMonitor(false).track("WDUpload", params);
        // The WDUpload record is logged as "upload" followed by the map. Only the length is
        // compared because the HashMap can print its two entries in either order.
        assertEquals("upload {status=1, request_time=35}".length(),
                ShadowLog.getLogsForTag("AppMonitor").get(0).msg.length());
        new VDConsoleMonitor().track("thor", params);
        // The check is "at least four lines" rather than an exact count.
        assertTrue(ShadowLog.getLogsForTag("thor-monitor-log").size() >= 4);
    }

    @Test
    public void locateStartsARequestAndThenAnswersFromTheSavedFix() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last known fix, with an altitude so that all three values can
        // be checked.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(120.5);
        fix.setLatitude(30.25);
        fix.setAltitude(8);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Locate locate = new TencentLocate(context);
        // With no saved fix, the first call starts a request and returns null.
        assertNull("no fix is saved yet", locate.locate());
        // Idling the main looper lets the pending request finish, so the second call finds the
        // saved fix.
        shadowOf(Looper.getMainLooper()).idle();

        Locate.Location location = locate.locate();
        // The values come back as strings of doubles, which is why altitude 8 reads "8.0".
        assertEquals("120.5", location.getLongitude());
        assertEquals("30.25", location.getLatitude());
        assertEquals("8.0", location.getAltitude());
    }

    @Test
    public void locateWithLocationOffGivesNothing() {
        // With both the GPS and network providers off, no fix can be obtained and locate returns
        // null.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNull(new TencentLocate(context).locate());
    }
}
