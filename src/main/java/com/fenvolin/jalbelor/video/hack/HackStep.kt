/*
 * Two steps, Jsoup and WebView, each returning its display title through getTitle.
 */
package com.fenvolin.jalbelor.video.hack

enum class HackStep(private val title: String) {
    JSOUP("Jsoup"),
    WEBVIEW("WebView");

    fun getTitle(): String {
        return title
    }
}
