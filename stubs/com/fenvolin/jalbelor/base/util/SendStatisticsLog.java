/*
 * Stand-in for the host's statistics module (com.fenvolin.jalbelor.base.util, not in the repo): a
 * click log (the event named by a string resource of the plug-in) goes to the analytics library.
 */
package com.fenvolin.jalbelor.base.util;

import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.api.UTEventInfo;
import com.qualator.framework.Framework;

import java.util.Map;

public final class SendStatisticsLog {

    private SendStatisticsLog() {
    }

    public static void sendClickLog(LogModule module, int eventRes, String arg, Map<String, Object> args) {
        String event = Framework.appContext().getString(eventRes);
        WDUT.trackEvent(UTEventInfo.newBuilder().setEventId(2101).setArg1(module.name() + "_" + event)
                .setArg2(arg).setArgs(args).build());
    }
}
