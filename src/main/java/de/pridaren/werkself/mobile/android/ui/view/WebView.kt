/*
 * Applies the shared settings via settings.common(context), installs the given chrome client
 * (ExternalBrowserWebChromeClient by default) and allows third-party cookies.
 */
package de.pridaren.werkself.mobile.android.ui.view

import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import de.pridaren.werkself.mobile.android.ui.ExternalBrowserWebChromeClient

fun WebView.commonConfiguration(
    customWebChromeClient: WebChromeClient = ExternalBrowserWebChromeClient(),
): Unit = settings.common(context).run {
    webChromeClient = customWebChromeClient
    // Inside run the receiver is the settings object, so the WebView must be named explicitly.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this@commonConfiguration, true)
}
