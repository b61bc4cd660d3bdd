package de.pridaren.werkself.mobile.android.run

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView with a record of every script the app evaluates in the page, in order, so
 * the launcher and the tests can read what the page was told, and a count of the pages the app
 * loaded (the same address loaded again counts too).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Appended in the order the app evaluates scripts; readers such as MainFragmentTest take a
     * copy before reading.
     */
    val scripts = mutableListOf<String>()
    var loads = 0

    @Implementation
    override fun loadUrl(url: String) {
        loads++
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded before the shadow runs it, so the list keeps evaluation order.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
