/*
 * Builds a message from a possibly null request error, trying description, then errorMsg, then the
 * default; a null error yields the default.
 */
package com.fenvolin.jalbelor.video.hack

import com.fenvolin.jalbelor.network.api.IRequestError

fun IRequestError?.simpleMessage(default: String = ""): String {
    var description = this?.description
    if (description == null) description = this?.errorMsg
    if (description == null) description = default
    return description
}
