/*
 * Reports monitoring events through the UT library's WDUT.commitEvent, choosing a fixed event id,
 * page and arg slots for each supported tag. track is the single entry point: it drops empty input
 * and routes by tag to one private dispatch method, and each of these builds a
 * TraceInfo.TraceBuilder from a copy of the params and commits it. The log flag set at
 * construction is the only shared state; when it is true, each dispatch also writes every param to
 * logcat. Exceptions inside a dispatch are caught and printed, so a bad event never propagates to
 * the caller.
 */
package com.jalnelix.android.lib.adapter;

import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.android.lib.adaptee.Monitor;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控实现，通过UT上报事件
 */
public class VDUniversalMonitor implements Monitor {

    /**
     * When true, each dispatch method dumps all params, framed by start and end lines, under its
     * own logcat tag; the "finished" line is written whether or not this is set.
     */
    private boolean log = false;

    public VDUniversalMonitor(boolean log) {
        // Touching WDUT.class makes a missing UT library fail here at construction rather than on
        // the first track call; the catch rethrows with a message naming the dependency to add.
        try {
            Class clazz = WDUT.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.jalnelix.android.lib:ut:${latest_version}')");
        }
        this.log = log;
    }

    public VDUniversalMonitor() {
        this(false);
    }

    /**
     * 目前支持的TAG LIST是 thor， httpdns， WDUpload， vap， vap-hybrid， 其它为默认值
     *
     * @param tag    指定TAG，当前支持 thor， httpdns， WDUpload， vap， vap-hybrid， 其它为默认值
     * @param params 指定PARAM
     */
    @Override
    public void track(String tag, Map<String, String> params) {
        // A null or empty map reports nothing at all, not even an event carrying only the tag.
        if (params == null || params.size() == 0) {
            return;
        }
        // Tags match case-insensitively, so "THOR" and "thor" take the same route; a null tag
        // matches none of them and falls through to dispatchOther with a null page.
        if ("thor".equalsIgnoreCase(tag)) {
            dispatchThor(params);
        } else if ("httpdns".equalsIgnoreCase(tag)) {
            dispatchHttpDNS(params);
        } else if ("WDUpload".equalsIgnoreCase(tag)) {
            dispatchUpload(params);
        } else if ("vap".equalsIgnoreCase(tag)) {
            // Both "vap" and "vap-hybrid" go to the same method, which sets the page to
            // "WDNetworking", so the reported event does not say which of the two tags was used.
            dispatchVAP(params);
        } else if ("vap-hybrid".equalsIgnoreCase(tag)) {
            dispatchVAP(params);
        } else {
            dispatchOther(tag, params);
        }
    }

    /**
     * Generic route for unknown tags: the tag becomes the page and the params go only into args,
     * with no arg1 to arg3 and no failed flag set.
     */
    private void dispatchOther(String tag, Map<String, String> params) {

        try {
            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3221)
                    .setPage(tag)
                    .setArgs(new HashMap<>(params));

            WDUT.commitEvent(builder);

            if (log) {
                Log.i("other-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    Log.i("other-monitor-log", String.format("%s=%s", key, value));
                }
                Log.i("other-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }

            Log.i("other-monitor-log", "WDUT.commitEvent(builder) finished");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts http_status_code, upload_policy and status_code into arg1 to arg3; a missing key simply
     * leaves that slot null.
     */
    private void dispatchUpload(Map<String, String> params) {

        try {
            String arg1 = params.get("http_status_code");
            String arg2 = params.get("upload_policy");
            String arg3 = params.get("status_code");

            // 是否失败
            boolean failed = false;

            String success = params.get("upload_success");

            // Anything but "true" in any letter case counts as failure, including a missing key:
            // "TRUE" gives failed=false, while "yes" or null gives failed=true.
            if (!"true".equalsIgnoreCase(success)) {
                failed = true;
            }

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3220)
                    .setPage("WDUpload")
                    .setArg1(arg1)
                    .setArg2(arg2)
                    .setArg3(arg3)
                    .setArgs(new HashMap<>(params))
                    .setFailed(failed);

            WDUT.commitEvent(builder);

            if (log) {
                Log.i("upload-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    Log.i("upload-monitor-log", String.format("%s=%s", key, value));
                }
                Log.i("upload-monitor-log", String.format("%s=%s", "failed", failed));
                Log.i("upload-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }

            Log.i("upload-monitor-log", "WDUT.commitEvent(builder) finished");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts request_time, response_size and status into arg1 to arg3 and derives the failure flag
     * from status rather than from a "failed" key.
     */
    private void dispatchThor(Map<String, String> params) {

        try {
            String responseTime = params.get("request_time");
            String responseSize = params.get("response_size");
            String status = params.get("status");

            // 是否失败
            boolean failed = false;
            // Only the exact string "1" means success, so status "0", "200" or a missing status
            // are all reported as failed.
            if (!"1".equalsIgnoreCase(status)) {
                failed = true;
            }

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3103)
                    .setPage("thor")
                    .setArg1(responseTime)
                    .setArg2(responseSize)
                    .setArg3(status)
                    .setArgs(new HashMap<>(params))
                    .setFailed(failed);

            WDUT.commitEvent(builder);

            if (log) {
                Log.i("thor-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    Log.i("thor-monitor-log", String.format("%s=%s", key, value));
                }
                Log.i("thor-monitor-log", String.format("%s=%s", "failed", failed));
                Log.i("thor-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }

            Log.i("thor-monitor-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchHttpDNS(Map<String, String> params) {

        try {
            String failedString = params.get("failed");
            // Boolean.parseBoolean returns true only for "true" in any case, so a missing or
            // unrecognised "failed" value reports success.
            boolean failed = Boolean.parseBoolean(failedString);
            String argument = params.get("argument");

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3117)
                    .setPage("httpdns")
                    .setArgs(new HashMap<>(params))
                    .setFailed(failed);

            // The "argument" param decides which slot also carries the failure flag as text:
            // "args1" fills arg1, "args2" fills arg2, and any other value, including null, fills
            // neither.
            if (TextUtils.equals(argument, "args1")) {
                builder.setArg1(String.valueOf(failed));
            } else if (TextUtils.equals(argument, "args2")) {
                builder.setArg2(String.valueOf(failed));
            }

            WDUT.commitEvent(builder);

            if (log) {
                Log.i("httpdns-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    Log.i("httpdns-monitor-log", String.format("%s=%s", key, value));
                }
                Log.i("httpdns-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }

            Log.i("httpdns-monitor-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same event id and arg layout as dispatchThor, but the page is "WDNetworking" and
     * failure comes from the "failed" key parsed with Boolean.parseBoolean instead of from status.
     */
    private void dispatchVAP(Map<String, String> params) {

        try {
            String responseTime = params.get("request_time");
            String responseSize = params.get("response_size");
            String status = params.get("status");
            String failedString = params.get("failed");

            // 是否失败
            boolean failed = Boolean.parseBoolean(failedString);

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3103)
                    .setPage("WDNetworking")
                    .setArg1(responseTime)
                    .setArg2(responseSize)
                    .setArg3(status)
                    .setArgs(new HashMap<>(params))
                    .setFailed(failed);

            WDUT.commitEvent(builder);

            if (log) {
                Log.i("vap-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    Log.i("vap-monitor-log", String.format("%s=%s", key, value));
                }
                Log.i("vap-monitor-log", String.format("%s=%s", "failed", failed));
                Log.i("vap-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }

            Log.i("vap-monitor-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
