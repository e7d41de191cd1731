package com.fenvolin.jalbelor.video.init

import com.fenvolin.lib.libxy.b.CompletionCallback

/**
 * What VideoUploadFactory hands back for an upload: the host's upload service runs each upload to
 * its end, so completing it leaves nothing to do.
 */
object VideoInitTaskCompletion : CompletionCallback {
    override fun onComplete() {
    }
}
