/*
 * Stand-in for the analytics library's trace record (com.jalnelix.android.lib.ut, not served):
 * the fields that callers set, and a readable form for the log.
 */
package com.jalnelix.android.lib.ut.bean;

import java.util.HashMap;
import java.util.Map;

public final class TraceInfo {

    private TraceInfo() {
    }

    public static final class TraceBuilder {
        private int eventId;
        private String page;
        private String arg1;
        private String arg2;
        private String arg3;
        private boolean failed;
        private Map<String, String> args = new HashMap<>();

        public TraceBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public TraceBuilder setPage(String page) {
            this.page = page;
            return this;
        }

        public TraceBuilder setArg1(String arg1) {
            this.arg1 = arg1;
            return this;
        }

        public TraceBuilder setArg2(String arg2) {
            this.arg2 = arg2;
            return this;
        }

        public TraceBuilder setArg3(String arg3) {
            this.arg3 = arg3;
            return this;
        }

        public TraceBuilder setArgs(Map<String, String> args) {
            this.args = args;
            return this;
        }

        public TraceBuilder setFailed(boolean failed) {
            this.failed = failed;
            return this;
        }

        @Override
        public String toString() {
            return "trace " + eventId + " page=" + page + " arg1=" + arg1 + " arg2=" + arg2 + " arg3=" + arg3
                    + " failed=" + failed + " args=" + args;
        }
    }
}
