/*
 * Stand-in for the maker's analytics library (com.jalnelix.android.lib.ut), which no registry
 * serves: it keeps the events it is given in memory and logs each one under the tag "WDUT".
 * It tracks no pages of its own.
 */
package com.jalnelix.android.lib.ut;

import android.app.Activity;
import android.util.Log;

import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.jalnelix.android.lib.ut.bean.TraceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WDUT {

    private static final String TAG = "WDUT";
    private static final List<Object> EVENTS = new ArrayList<>();
    private static final String CUID = UUID.randomUUID().toString();
    private static final Page PAGE = new Page();

    private WDUT() {
    }

    public static void trackEvent(UTEventInfo info) {
        keep(info);
    }

    public static void commitEvent(TraceInfo.TraceBuilder builder) {
        keep(builder);
    }

    private static synchronized void keep(Object event) {
        EVENTS.add(event);
        Log.i(TAG, String.valueOf(event));
    }

    /**
     * The events given so far, oldest first: UTEventInfo and TraceInfo.TraceBuilder objects.
     */
    public static synchronized List<Object> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    public static String getCurPage() {
        return PAGE.pageName;
    }

    public static Page getCurPageObj() {
        return PAGE;
    }

    public static String getPageName(Activity activity) {
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    public static String getCUIDSync() {
        return CUID;
    }

    public static final class Page {
        String pageName;
        String prePage;

        public String getPrePage() {
            return prePage;
        }
    }
}
