package de.pridaren.werkself.mobile.android.ui.view

import android.view.View
import android.webkit.WebChromeClient

/**
 * Shows and hides the custom (fullscreen) view a page asks for; the defaults do nothing.
 */
interface ChromeCustomViewCallbacks {

    /**
     * The empty defaults let an implementation override just one of the pair.
     */
    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}

    fun onHideCustomView() {}
}
