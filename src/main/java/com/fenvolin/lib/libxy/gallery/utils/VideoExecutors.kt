/*
 * Shares a single fixed two-thread pool, created on first access to the object.
 */
package com.fenvolin.lib.libxy.gallery.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object VideoExecutors {
    val threadPool: ExecutorService = Executors.newFixedThreadPool(2)
}
