/*
 * Pulls URL-shaped text with an http, https, ftp or file scheme out of character sequences, using
 * one shared regex.
 */
package com.fenvolin.jalbelor.video.hack

private val urlRegex =
    Regex("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]")

fun CharSequence.findUrl(): String? {
    return urlRegex.find(this)?.value
}

fun CharSequence.findUrls(): List<String>? {
    // Only the first match is used: the whole URL, then the captured scheme; null when nothing
    // matches.
    return urlRegex.find(this)?.groupValues
}
