package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.HttpAuthHandler
import android.webkit.WebView

/**
 * Answers HTTP authentication requests of the host that [domainRetriever] gives with the
 * credentials [authorize] and [token]; requests of any other host, or without credentials, get the
 * default handling.
 */
open class AppAuthWebViewClient(
    private val domainRetriever: () -> String?,
    private val authorize: String?,
    private val token: String?,
) : WebViewClientInterface {

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        if (host != null && authorize != null && token != null && host == domainRetriever()) {
            handler.proceed(authorize, token)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }
}
