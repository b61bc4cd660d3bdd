package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

/**
 * Wraps so error handling runs before the receiver, and the result is again a
 * DelegatingWebViewClient for further chaining.
 */
fun WebViewClientInterface.errorHandler(
    errorHandler: (WebResourceRequest, WebResourceError) -> Boolean
): DelegatingWebViewClient = DelegatingWebViewClient(ErrorHandlingWebViewClient(this, errorHandler))
