/*
 * Sends back presses to WebView history first; otherwise runs escalate. The callback is enabled
 * from construction, so without escalate back does nothing.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.WebView

import androidx.activity.OnBackPressedCallback

class WebViewBackPressedCallback(private val webView: WebView, private val escalate: Runnable? = null) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            escalate?.run()
        }
    }
}
