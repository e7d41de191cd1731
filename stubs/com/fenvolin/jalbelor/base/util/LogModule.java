/*
 * Stand-in for the host's statistics module (com.fenvolin.jalbelor.base.util, not in the repo):
 * the module a click log belongs to.
 */
package com.fenvolin.jalbelor.base.util;

public enum LogModule {
    VIDEO
}
