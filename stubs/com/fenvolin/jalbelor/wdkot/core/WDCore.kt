/*
 * Stand-in for the maker's Kotlin helpers (com.fenvolin.jalbelor.wdkot, not in the repo): toasts,
 * a failed request's message shown to the user, images through the host's image service, MD5.
 */
package com.fenvolin.jalbelor.wdkot.core

import android.content.Context
import android.widget.ImageView
import android.widget.Toast
import com.fenvolin.jalbelor.image.api.IImageService
import com.fenvolin.jalbelor.network.api.IRequestError
import com.qualator.framework.Framework
import java.security.MessageDigest

object WDService {
    fun getImageService(): IImageService = Framework.service("image_service") as IImageService
}

fun Context.wdToast(message: String?) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Shows the error's text (its description, else its message); nothing when there is none. */
fun IRequestError?.wdSmartMessage() {
    val message = this?.description?.takeIf { it.isNotEmpty() } ?: this?.errorMsg
    if (!message.isNullOrEmpty()) {
        Framework.appContext().wdToast(message)
    }
}

fun ImageView.wdShowImage(source: Any?, options: IImageService.Hunter.() -> Unit = {}) {
    WDService.getImageService().with(context).load(source).apply(options).into(this)
}

fun String.wdMD5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
