package com.fenvolin.jalbelor.video.init

/**
 * An upload that the host's upload service refused, with its message and code.
 */
class VideoInitRuntimeException(message: String) : RuntimeException(message)
