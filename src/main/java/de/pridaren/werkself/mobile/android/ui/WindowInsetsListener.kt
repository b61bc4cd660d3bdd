package de.pridaren.werkself.mobile.android.ui

import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Listens for the window insets of [webView] and passes them into the loaded page as the CSS
 * variables `--safe-area-inset-top`, `-right`, `-bottom` and `-left` (in CSS pixels) on the
 * document element. [onDelivered] runs once, when insets first reached a page.
 */
class WindowInsetsListener(
    private val webView: WebView,
    private val onDelivered: () -> Unit = {},
) {
    private var insets: WindowInsetsCompat? = null
    private var delivered = false

    init {
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, windowInsets ->
            insets = windowInsets
            forwardInsets()
            // Returning the insets unchanged leaves them unconsumed, so child views still receive
            // them.
            windowInsets
        }
        // Asks for a new inset pass, so the listener also runs when insets were dispatched before
        // it was set.
        ViewCompat.requestApplyInsets(webView)
    }

    /**
     * Passes the latest insets into the current page; before any insets arrived it does nothing.
     * A page loaded later needs this call again.
     */
    fun forwardInsets() {
        val bars = insets
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            ?: return
        val density = webView.resources.displayMetrics.density
        val properties = listOf("top" to bars.top, "right" to bars.right, "bottom" to bars.bottom, "left" to bars.left)
            .joinToString("") { (side, px) ->
                "s.setProperty('--safe-area-inset-$side','${(px / density).toInt()}px');"
            }
        webView.evaluateJavascript("(function(){var s=document.documentElement.style;$properties})()", null)

        // The flag is set before the callback, so onDelivered runs only on the first delivery.
        if (!delivered) {
            delivered = true
            onDelivered()
        }
    }
}
