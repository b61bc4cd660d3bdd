/*
 * Routes WebView new-window requests out of the WebView: a URL whose authority passes
 * appliesToDomain for tv.club.example goes to launchInInternalBrowserIfPossible, and any other URL
 * goes to launchExternally. Anchor taps are read from the hit test result. Any other window
 * request gets a throwaway WebView whose first navigation reveals the target URL. Custom-view and
 * permission callbacks go to the optional handlers given to the constructor, and fall back to
 * WebChromeClient defaults when those are null.
 */
package de.pridaren.werkself.mobile.android.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import de.pridaren.werkself.mobile.android.ui.view.ChromeCustomViewCallbacks
import de.pridaren.werkself.mobile.android.util.thenAlso

/**
 * anchorHandler is asked only about anchors that were not handled internally; if it returns false,
 * the client launches the URL externally. The default returns true, so with it such anchors are
 * launched nowhere.
 */
class ExternalBrowserWebChromeClient(
    private val chromeCustomViewCallbacks: ChromeCustomViewCallbacks? = null,
    private val anchorHandler: (WebView, String) -> Boolean = { _, _ -> true },
    onPermissionRequest: ((PermissionRequest) -> Unit)? = null
) : WebChromeClient() {

    private val onPermissionRequestHandler = onPermissionRequest

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        if (view != null) {
            // Without a result message a new WebView cannot be handed back, so the request is
            // declined.
            if (resultMsg == null) {
                return false
            }

            // The hit test describes what was tapped last; for an SRC_ANCHOR_TYPE hit, its extra
            // holds the link URL.
            val result = view.hitTestResult

            // A null here means the default implementation decides. For example, an anchor whose
            // extra is blank yields null from takeUnless, while an anchor whose extra is null goes
            // to the throwaway WebView branch instead.
            val onWindowCreated: Boolean? = when {
                result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE && result.extra != null -> {
                    result.extra
                        ?.takeUnless { it.isBlank() }
                        ?.let { url ->

                            val handledInternally = kotlin.runCatching {

                                // Any exception from parsing or launching is caught by runCatching
                                // and counted as not handled internally.
                                val uri = Uri.parse(url)

                                // Only a non-null authority accepted by appliesToDomain reaches
                                // the internal launch, and the chain's result must equal true to
                                // count as handled.
                                uri.authority
                                    ?.let { it.appliesToDomain("tv.club.example") }
                                    ?.thenAlso {
                                        view.context.launchInInternalBrowserIfPossible(uri)
                                    } == true
                            }.getOrDefault(false)

                            if (!handledInternally && !anchorHandler(view, url)) {
                                view.context.launchExternally(Uri.parse(url))
                            }

                            // True is returned without sending resultMsg, so no WebView is
                            // attached for an anchor taken on this path.
                            true
                        }
                }

                else -> {
                    // Throwaway WebView that only catches the URL of the new window and hands it on
                    val newWebView = WebView(view.context)
                    newWebView.settings.javaScriptEnabled = true
                    newWebView.webViewClient = object : WebViewClient() {


                        @Deprecated("Deprecated since API 24, we support back to 23 so we have to deal with this")
                        override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                            url?.let { handleLink(url) }
                            // The helper WebView is destroyed on its first navigation callback,
                            // because it exists only to learn the URL.
                            newWebView.destroy()
                            return true
                        }

                        override fun shouldOverrideUrlLoading(
                            webView: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            request?.url?.let { handleLink(it) }
                            newWebView.destroy()
                            return true
                        }

                        override fun onPageStarted(
                            webView: WebView?,
                            url: String?,
                            favicon: Bitmap?
                        ) {
                            // The URL is also handed on when a load starts without an override
                            // call having handled it first.
                            url?.let(::handleLink)
                            newWebView.destroy()
                        }

                        private fun handleLink(url: String) {
                            Uri.parse(url)?.also(::handleLink)
                        }

                        private fun handleLink(url: Uri) {
                            if (url.authority?.appliesToDomain("tv.club.example") == true) {
                                view.context.launchInInternalBrowserIfPossible(url)
                            } else {
                                view.context.launchExternally(url)
                            }
                        }
                    }

                    (resultMsg.obj as? WebView.WebViewTransport)?.webView = newWebView
                    // The transport must carry newWebView before the message is sent. Sending it
                    // makes the new window's load run in newWebView, which triggers the callbacks
                    // above.
                    resultMsg.sendToTarget()
                    true
                }
            }

            if (onWindowCreated == null) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            return onWindowCreated
        }

        // A null view cannot be hit-tested, so the default implementation decides.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A supplied callbacks object takes full control of custom views; the default runs only
        // when none was given.
        if (chromeCustomViewCallbacks != null) {
            chromeCustomViewCallbacks.onShowCustomView(view, callback)
            return
        }

        super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        if (chromeCustomViewCallbacks != null) {
            chromeCustomViewCallbacks.onHideCustomView()
            return
        }

        super.onHideCustomView()
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only one of the handler or the default sees the request, so the handler must grant or
        // deny it itself.
        if (onPermissionRequestHandler != null) {
            onPermissionRequestHandler.invoke(request)
            return
        }

        super.onPermissionRequest(request)
    }
}
