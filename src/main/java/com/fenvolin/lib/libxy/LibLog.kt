/*
 * Forwards debug, info, warning and error events to the shared LibLogger.logger, tagging each one
 * with the same fixed string.
 */
package com.fenvolin.lib.libxy

object LibLog {
    fun d(event: String, vararg params: Any?) {
        LibLogger.logger.df("LibXuanyuan", event, params)
    }

    fun i(event: String, vararg params: Any?) {
        LibLogger.logger.iff("LibXuanyuan", event, params)
    }

    fun w(event: String, vararg params: Any?) {
        LibLogger.logger.wf("LibXuanyuan", event, params)
    }

    /**
     * Unlike the other three, this takes params as an explicit array and passes the optional
     * throwable ahead of it.
     */
    fun e(event: String, params: Array<Any?>, e: Throwable? = null) {
        LibLogger.logger.ef("LibXuanyuan", event, e, params)
    }
}
