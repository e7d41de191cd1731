/*
 * Holds one process-wide Logger, built with a fixed tag, that every LibLog call writes through.
 */
package com.fenvolin.lib.libxy

import com.fenvolin.lib.log.Logger

object LibLogger {
    private const val TAG = "LIB_XUANYUAN"
    val logger = Logger(TAG)
}
