/*
 * Wraps a WebViewClientInterface so that a main-frame load failure for the current page is
 * replaced by a bundled, language-specific error page. It also intercepts two localhost
 * pseudo-URLs: one reloads the failed page and one opens the wallet. doUpdateVisitedHistory
 * records the latest non-error URL, and onReceivedError compares against it. onReceivedError
 * stores failedUrl, which the reload URL consumes. Every call not overridden goes straight to the
 * delegate through Kotlin class delegation.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.ui.WalletActivity
import de.pridaren.werkself.mobile.android.ui.startActivity
import de.pridaren.werkself.mobile.android.util.TAG

/**
 * Builds the error-handling client around this one and hands it out wrapped in a
 * DelegatingWebViewClient.
 */
fun WebViewClientInterface.errorHandler(
    errorHandler: (WebResourceRequest, WebResourceError) -> Boolean
): DelegatingWebViewClient = DelegatingWebViewClient(ErrorHandlingWebViewClient(this, errorHandler))

class ErrorHandlingWebViewClient(
    private val delegate: WebViewClientInterface,
    private val errorHandler: (WebResourceRequest, WebResourceError) -> Boolean,
) : WebViewClientInterface by delegate {

    // Last visited URL that is not the error page. It lets an error for the page being navigated
    // to be recognised even before view.url reflects it.
    private var latestUrl: String? = null
    // Set when the error page replaces a load; reloadFailedUrl clears it, so a second reload tap
    // without a new failure does nothing.
    private var failedUrl: Uri? = null

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only main-frame errors for the latest or current URL are handled; subresource errors and
        // stale navigations go to the delegate.
        if (request.isForMainFrame && (request.url.toString() == latestUrl || request.url.toString() == view.url)) {
            failedUrl = request.url
            view.loadUrl(ERROR_URL_PREFIX + Bayer04Application.INSTANCE.languageManager.currentLanguage.locale.language + ".html")
            // Empties the back/forward list so going back cannot return to pages from before the
            // error.
            view.clearHistory()
            // The handler's Boolean result is not used here.
            errorHandler(request, error)
        } else {
            delegate.onReceivedError(view, request, error)
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Error page URLs never overwrite latestUrl, so the next error check still compares
        // against the real page; a null url is stored as is.
        if (url == null || !url.isErrorUrl()) {
            latestUrl = url
        }
        delegate.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        // Only logs; the delegate still decides how to react.
        errorResponse?.let { Log.d(it.TAG, "http error: ${it.statusCode} ${it.reasonPhrase}") }
        delegate.onReceivedHttpError(view, request, errorResponse)
    }

    // The String overload handles the reload URL only; the tickets URL is caught only in the
    // request overload below.
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        if (url.isReloadUrl()) {
            view.reloadFailedUrl()
            true
        } else {
            delegate.shouldOverrideUrlLoading(view, url)
        }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        return when {
            // let { true } turns the Unit result into true, so the WebView never loads the
            // localhost pseudo-URL itself.
            url.isReloadUrl() -> view.reloadFailedUrl().let { true }
            url.isTicketsUrl() -> view.showWallet().let { true }
            else -> delegate.shouldOverrideUrlLoading(view, request)
        }
    }

    private fun String.isReloadUrl() = this == RELOAD_URL
    private fun String.isTicketsUrl() = this == OFFLINE_TICKETS_URL
    private fun String.isErrorUrl() = startsWith(ERROR_URL_PREFIX)

    // Does nothing when no failure is recorded. The field is cleared before loading, so if the
    // reload fails again, onReceivedError records it afresh.
    private fun WebView.reloadFailedUrl() {
        failedUrl?.let {
            failedUrl = null
            loadUrl(it.toString())
        }
    }

    // Requires the WebView's context to be an Activity, because the cast is unchecked.
    private fun WebView.showWallet() {
        (context as Activity).startActivity(WalletActivity::class.java)
    }

    // The error prefix must match the asset file names; the two localhost URLs serve only as
    // markers for the overrides above.
    companion object {
        const val ERROR_URL_PREFIX = "file:///android_asset/loadingerror2_"
        const val RELOAD_URL = "https://localhost/reload"
        const val OFFLINE_TICKETS_URL = "https://localhost/tickets"
    }
}
