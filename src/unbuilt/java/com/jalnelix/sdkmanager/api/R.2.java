/*
 * Holds integer resource identifiers as compile-time constants, grouped into the nested classes id
 * and attr, whose private constructors prevent instantiation; code refers to them by name.
 */
package com.jalnelix.sdkmanager.api;

public final class R {

    public static final class id {

        private id() {
        }

        public static final int text = 1174864089;
        public static final int image = 1174863986;
        public static final int content = 1174863966;
        public static final int title = 1174864115;
        public static final int wrap_content = 1174864176;
    }

    public static final class attr {
        private attr() {
        }

        public static final int lineHeight = 1174601752;
    }
}
