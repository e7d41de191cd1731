package com.fenvolin.jalbelor.video.hack

import com.fenvolin.jalbelor.network.api.IRequestError

fun getErrorDescription(e: IRequestError?, default: String): String {
    e?.let {
        // Uses description first, then errorMsg. The default is used only when both are null or e
        // is null.
        return it.description ?: it.errorMsg ?: default
    }
    return default
}
