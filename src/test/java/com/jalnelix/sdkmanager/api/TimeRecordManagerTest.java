/*
 * Checks that TimeRecordManager reports elapsed times as WDUT events, using Robolectric's shadow
 * clock so each interval is exact. A named record that is reset and then tagged 320 ms later
 * yields an sdkInit event. A launch begin and end 2250 ms apart yields a LaunchTime event, and an
 * end with no new begin adds none.
 */
package com.jalnelix.sdkmanager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnelix.android.lib.ut.WDUT;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordManagerTest {

    /**
     * Returns the newest event WDUT holds, as text; with no events, get(-1) throws.
     */
    private static String lastEvent() {
        List<Object> events = WDUT.getEvents();
        return events.get(events.size() - 1).toString();
    }

    @Test
    public void sdkInitAndLaunchTimesAreReported() {
        TimeRecordManager manager = new TimeRecordManager();
        manager.resetTimeRecord("player");
        // advanceBy moves only the fake clock, so the tag records exactly 320 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(320));
        manager.getTimeRecord("player").recordingTimeTag("ready");

        assertEquals(Long.valueOf(320), manager.getTimeRecord("player").getTimeTags().get("ready"));
        assertTrue(lastEvent(), lastEvent().contains("event 3014 page=Launch arg1=sdkInit arg2=player arg3=320"));

        // Launch time is measured between begin and end without a record name, which the event
        // shows as arg2=null.
        manager.recordLaunchBeginTime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2250));
        manager.recordLaunchEndTime();
        assertTrue(lastEvent(), lastEvent().contains("arg1=LaunchTime arg2=null arg3=2250"));

        // a second end without a new begin reports nothing
        int count = WDUT.getEvents().size();
        manager.recordLaunchEndTime();
        assertEquals(count, WDUT.getEvents().size());
    }
}
