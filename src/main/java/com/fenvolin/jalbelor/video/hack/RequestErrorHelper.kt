package com.fenvolin.jalbelor.video.hack

import com.fenvolin.jalbelor.network.api.IRequestError
import com.fenvolin.jalbelor.wdkot.core.wdToast
import com.qualator.framework.Framework

fun getErrorDescription(e: IRequestError?, default: String): String {
    e?.let {
        // Uses description first, then errorMsg. The default is used only when both are null or e
        // is null.
        return it.description ?: it.errorMsg ?: default
    }
    return default
}

/** Shows a request's error to the user as a toast, in the words of getErrorDescription. */
object ErrorHandler {
    fun showError(e: IRequestError?, default: String) {
        Framework.appContext().wdToast(getErrorDescription(e, default))
    }
}
