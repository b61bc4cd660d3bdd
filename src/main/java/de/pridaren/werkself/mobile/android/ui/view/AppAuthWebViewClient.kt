package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.HttpAuthHandler
import android.webkit.WebView

/**
 * Answers HTTP authentication requests of the host that [domainRetriever] gives with the
 * credentials [username] and [password]; requests of any other host, or without credentials, get the
 * default handling.
 */
open class AppAuthWebViewClient(
    private val domainRetriever: () -> String?,
    private val username: String?,
    private val password: String?,
) : WebViewClientInterface {

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        // The domain is read anew for each request. Credentials go only to an exact host match,
        // and only when both username and password are set.
        if (host != null && username != null && password != null && host == domainRetriever()) {
            handler.proceed(username, password)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }
}
