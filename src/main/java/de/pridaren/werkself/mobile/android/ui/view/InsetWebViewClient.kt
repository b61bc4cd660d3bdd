package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.WebView

import de.pridaren.werkself.mobile.android.ui.WindowInsetsListener

/** Forwards the displayed insets from the [WindowInsetsListener] whenever a page has finished loading. */
open class InsetWebViewClient(
    delegate: WebViewClientInterface,
    private val webViewInsetListener: WindowInsetsListener,
) : DelegatingWebViewClient(delegate) {

    /**
     * Insets are forwarded after every finished load, since each new page needs them again.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        webViewInsetListener.forwardInsets()
    }
}
