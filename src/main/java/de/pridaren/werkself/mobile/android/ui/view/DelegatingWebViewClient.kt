/*
 * A WebViewClient that forwards each callback it overrides to a WebViewClientInterface delegate,
 * so that behavior can be composed from plain delegate objects such as AppAuthWebViewClient. Each
 * override returns or performs exactly what the delegate does with the same arguments.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The WebViewClient that is set on a WebView: it hands every callback of [WebViewClientInterface]
 * to the delegate.
 */
open class DelegatingWebViewClient(private val delegate: WebViewClientInterface) : WebViewClient(), WebViewClientInterface {

    /**
     * Both shouldOverrideUrlLoading overloads are forwarded, so the delegate sees whichever one
     * the WebView calls.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        delegate.shouldOverrideUrlLoading(view, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        delegate.shouldOverrideUrlLoading(view, request)

    override fun onPageFinished(view: WebView, url: String?) {
        delegate.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        delegate.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        delegate.onReceivedHttpError(view, request, errorResponse)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        delegate.doUpdateVisitedHistory(view, url, isReload)
    }

    /**
     * Forwarding here lets a delegate such as AppAuthWebViewClient answer with credentials.
     * Otherwise, it falls back to the interface's default handling.
     */
    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm)
    }
}
