/*
 * Hands every caller the same pool of two threads, created on first access.
 */
package com.fenvolin.lib.libxy.gallery.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorHolder {
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    fun getExecutor() = executor
}
