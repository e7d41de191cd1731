/*
 * Posts a caught throwable to the Bugly crash reporter under a fixed scene tag, swallowing any
 * failure raised by the reporter itself.
 */
package com.qualator.configcenter;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

class Reporter {
    static void report(Context context, Throwable postException) {
        try {
            CrashReport.setUserSceneTag(context, 89729);
            CrashReport.postCatchedException(postException);
        } catch (Throwable ignored) {
        }
    }
}
