/*
 * Deprecated Monitor that turns tracked key-value maps into WDUT events. track picks a handler by
 * origin; each handler fills a TraceInfo builder with an event id, a page, a copy of the whole map
 * and, in most cases, promoted arguments and a failed flag, then commits it. When log is set, the
 * map is also dumped to Logcat under a per-handler tag; the "finished" line is written either way.
 * Every handler swallows exceptions, so tracking never throws to the caller.
 */
package com.jalnelix.android.lib.adapter;

import android.text.TextUtils;

import com.jalnelix.android.lib.adaptee.Monitor;
import com.jalnelix.android.lib.ut.WDUT;
import com.jalnelix.android.lib.ut.bean.TraceInfo;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class VDHZMonitor implements Monitor {

    /**
     * Dumping to Logcat is off by default.
     */
    public VDHZMonitor() {
        this(false);
    }

    /**
     * When true, every committed map is dumped to Logcat; all five handlers read it.
     */
    private boolean log = false;

    /**
     * The WDUT class literal is resolved first, so a missing ut library fails here with a hint
     * naming the artifact.
     */
    public VDHZMonitor(boolean log) {
        try {
            Class<WDUT> c = WDUT.class;
        } catch (NoClassDefFoundError e) {
            throw new NoClassDefFoundError("please compile('com.jalnelix.android.lib:ut:${latest_version}')");
        }
        this.log = log;
    }

    @Override
    public void track(String origin, Map<String, String> data) {
        // Null or empty maps are dropped without an event.
        if (data == null || data.size() == 0) {
            return;
        }

        // Origins are matched ignoring case. "vap" and "vap-hybrid" share one handler, and any
        // other origin, null included, falls to dispatchOther.
        if ("thor".equalsIgnoreCase(origin)) {
            dispatchThor(data);
        } else if ("httpdns".equalsIgnoreCase(origin)) {
            dispatchHttpDNS(data);
        } else if ("WDUpload".equalsIgnoreCase(origin)) {
            dispatchUpload(data);
        } else if ("vap".equalsIgnoreCase(origin)) {
            dispatchVAP(data);
        } else if ("vap-hybrid".equalsIgnoreCase(origin)) {
            dispatchVAP(data);
        } else {
            dispatchOther(origin, data);
        }
    }


    /**
     * Generic event 3221: the origin string becomes the page and the map becomes the args, with no
     * failed flag or promoted arguments set.
     */
    private void dispatchOther(String origin, Map<String, String> data) {
        try {

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();

            // new HashMap copies data, so later changes to the caller's map do not reach the
            // committed event.
            builder.setEventId(3221)
                    .setPage(origin).setArgs(new HashMap<>(data));

            WDUT.commitEvent(builder);
            // The dump and the "finished" line are plain Logcat output and do not change what was
            // committed.
            if (log) {
                android.util.Log.i("other-monitor-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String name : data.keySet()) {
                    String value = data.get(name);
                    android.util.Log.i("other-monitor-log", String.format("%s=%s", name, value));
                }
                android.util.Log.i("other-monitor-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }
            android.util.Log.i("other-monitor-log", "WDUT.commitEvent(builder) finished");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * upload_success 不为 "true" 时记为失败
     */
    private void dispatchUpload(Map<String, String> data) {
        try {
            String http_status_code = data.get("http_status_code");
            String upload_policy = data.get("upload_policy");
            String status_code = data.get("status_code");
            String upload_success = data.get("upload_success");

            // Defaults to failed. Only upload_success equal to "true", in any case, clears it, so
            // "TRUE" is a success while a missing key or "yes" is a failure.
            boolean failed = true;

            if ("true".equalsIgnoreCase(upload_success)) {
                failed = false;
            }

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();

            // Event 3220 promotes the HTTP status, upload policy and status code to arg1-arg3; a
            // missing key passes null.
            builder.setEventId(3220)
                    .setPage("WDUpload")
                    .setArg1(http_status_code)
                    .setArg2(upload_policy)
                    .setArg3(status_code)
                    .setArgs(new HashMap<>(data))
                    .setFailed(failed);

            WDUT.commitEvent(builder);
            if (log) {
                android.util.Log.i("upload-monitor-hz-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String name : data.keySet()) {
                    String value = data.get(name);
                    android.util.Log.i("upload-monitor-hz-log", String.format("%s=%s", name, value));
                }
                android.util.Log.i("upload-monitor-hz-log", String.format("%s=%s", "failed", failed));
                android.util.Log.i("upload-monitor-hz-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }
            android.util.Log.i("upload-monitor-hz-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status 不为 "1" 时记为失败
     */
    private void dispatchThor(Map<String, String> data) {
        try {
            String request_time = data.get("request_time");
            String response_size = data.get("response_size");
            String status = data.get("status");

            // Only status "1" counts as success; "0", "200" or a missing status are failures.
            boolean failed = true;

            if ("1".equalsIgnoreCase(status)) {
                failed = false;
            }

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();

            // Event 3103 with page "thor" promotes request time, response size and status to
            // arg1-arg3.
            builder.setEventId(3103)
                    .setPage("thor")
                    .setArg1(request_time)
                    .setArg2(response_size)
                    .setArg3(status)
                    .setArgs(new HashMap<>(data))
                    .setFailed(failed);

            WDUT.commitEvent(builder);
            if (log) {
                android.util.Log.i("thor-monitor-hz-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String name : data.keySet()) {
                    String value = data.get(name);
                    android.util.Log.i("thor-monitor-hz-log", String.format("%s=%s", name, value));
                }
                android.util.Log.i("thor-monitor-hz-log", String.format("%s=%s", "failed", failed));
                android.util.Log.i("thor-monitor-hz-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }
            android.util.Log.i("thor-monitor-hz-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * argument 指明结果写入 arg1 还是 arg2
     */

    private void dispatchHttpDNS(Map<String, String> data) {
        try {
            // parseBoolean gives true only for "true", in any case, so a missing "failed" key
            // means success.
            boolean failed = Boolean.parseBoolean(data.get("failed"));
            String need_key = data.get("argument");

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();
            builder.setEventId(3117)
                    .setPage("httpdns")
                    .setArgs(new HashMap<>(data))
                    .setFailed(failed);

            // The argument value chooses where the failed flag is echoed as "true" or "false":
            // "args1" puts it in arg1, "args2" puts it in arg2, and anything else, null included,
            // puts it in neither.
            if (TextUtils.equals(need_key, "args1")) {
                builder.setArg1(String.valueOf(failed));
            } else if (TextUtils.equals(need_key, "args2")) {
                builder.setArg2(String.valueOf(failed));
            }

            WDUT.commitEvent(builder);
            if (log) {
                android.util.Log.i("httpdns-monitor-hz-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String name : data.keySet()) {
                    String value = data.get(name);
                    android.util.Log.i("httpdns-monitor-hz-log", String.format("%s=%s", name, value));
                }
                android.util.Log.i("httpdns-monitor-hz-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }
            android.util.Log.i("httpdns-monitor-hz-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否失败取自 failed 字段
     */
    private void dispatchVAP(Map<String, String> data) {
        try {
            String request_time = data.get("request_time");
            String response_size = data.get("response_size");
            String status = data.get("status");

            // Unlike dispatchThor, failure comes from the "failed" field and not from status;
            // status is still promoted to arg3.
            boolean failed = Boolean.parseBoolean(data.get("failed"));

            TraceInfo.TraceBuilder builder = new TraceInfo.TraceBuilder();

            // Shares event id 3103 with thor but is told apart by the page "WDNetworking".
            builder.setEventId(3103)
                    .setPage("WDNetworking")
                    .setArg1(request_time)
                    .setArg2(response_size)
                    .setArg3(status)
                    .setArgs(new HashMap<>(data))
                    .setFailed(failed);

            WDUT.commitEvent(builder);
            if (log) {
                android.util.Log.i("vap-monitor-hz-log", "++++++++++++++++++++++++++monitor start++++++++++++++++++++++++++++++++");
                for (String name : data.keySet()) {
                    String value = data.get(name);
                    android.util.Log.i("vap-monitor-hz-log", String.format("%s=%s", name, value));
                }
                android.util.Log.i("vap-monitor-hz-log", String.format("%s=%s", "failed", failed));
                android.util.Log.i("vap-monitor-hz-log", "++++++++++++++++++++++++++monitor end++++++++++++++++++++++++++++++++++++");
            }
            android.util.Log.i("vap-monitor-hz-log", "WDUT.commitEvent(builder) finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
