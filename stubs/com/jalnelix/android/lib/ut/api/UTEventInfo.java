/*
 * Stand-in for the analytics library's event (com.jalnelix.android.lib.ut, not served): the
 * fields that callers set, and a readable form for the log.
 */
package com.jalnelix.android.lib.ut.api;

import java.util.HashMap;
import java.util.Map;

public final class UTEventInfo {

    private final int eventId;
    private final String page;
    private final String arg1;
    private final String arg2;
    private final String arg3;
    private final Map<String, Object> args;

    private UTEventInfo(Builder builder) {
        eventId = builder.eventId;
        page = builder.page;
        arg1 = builder.arg1;
        arg2 = builder.arg2;
        arg3 = builder.arg3;
        args = builder.args;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "event " + eventId + " page=" + page + " arg1=" + arg1 + " arg2=" + arg2 + " arg3=" + arg3
                + " args=" + args;
    }

    public static final class Builder {
        private int eventId;
        private String page;
        private String arg1;
        private String arg2;
        private String arg3;
        private Map<String, Object> args = new HashMap<>();

        public Builder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setPage(String page) {
            this.page = page;
            return this;
        }

        public Builder setArg1(String arg1) {
            this.arg1 = arg1;
            return this;
        }

        public Builder setArg2(String arg2) {
            this.arg2 = arg2;
            return this;
        }

        public Builder setArg3(String arg3) {
            this.arg3 = arg3;
            return this;
        }

        public Builder setArgs(Map<String, Object> args) {
            this.args = args;
            return this;
        }

        public UTEventInfo build() {
            return new UTEventInfo(this);
        }
    }
}
