package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * The WebViewClient callbacks the app's clients override, with a non-null WebView. The default
 * bodies behave like WebViewClient's own, so an implementation overrides only what it handles.
 */
interface WebViewClientInterface {

    /**
     * Returning false lets the WebView load the URL itself.
     */
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

    /**
     * Like WebViewClient, the request form falls back to the String form.
     */
    fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view, request.url.toString())

    fun onPageFinished(view: WebView, url: String?) {}

    fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {}

    fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {}

    fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {}

    /**
     * Cancels the request, as WebViewClient does.
     */
    fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        // The handler must be answered with proceed or cancel. AppAuthWebViewClient reaches this
        // default through super.
        handler.cancel()
    }
}
