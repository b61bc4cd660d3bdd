package de.pridaren.werkself.mobile.android.ui

import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.ui.view.AppAuthWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.InsetWebViewClient
import de.pridaren.werkself.mobile.android.util.thenAlso
import kotlinx.coroutines.runBlocking

class MainFragmentWebViewClient(
    listener: WindowInsetsListener,
    private val fragment: MainFragment,
    private val preddleCanter: PreddleCanter,
    client: AppAuthWebViewClient,
) : InsetWebViewClient(client, listener) {
    /**
     * Both overloads go through one decision. Returning true means the WebView does not load the
     * URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(request.url.toString(), request.isForMainFrame)
    }

    /**
     * This overload carries no frame information, so every URL is treated as a main-frame
     * navigation.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return shouldOverrideUrlLoading(url, true)
    }

    private fun shouldOverrideUrlLoading(url: String, isForMainFrame: Boolean): Boolean {
        // Any exception, including a null authority hitting !!, ends in the catch below.
        return try {
            val uri = Uri.parse(url)
            when {
                // Links to the TV domain open in the internal browser.
                uri.authority!!.appliesToDomain(DOMAIN_TV_BAYER04_DE) -> {
                    fragment.requireContext().launchInInternalBrowserIfPossible(uri)
                    true
                }
                // Matched case-insensitively. A parse or start failure is swallowed by
                // runCatching, yet the URL still counts as handled.
                url.startsWith(prefix = MainFragment.URL_INTENT_AR_SCENE_VIEWER_PREFIX, ignoreCase = true) -> {
                    runCatching {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                .setComponent(MainFragment.arComponentName)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        // If the intent has a selector, the selector is started instead, held to the
                        // same component.
                        fragment.startActivity((intent.selector?.setComponent(MainFragment.arComponentName)?.addCategory(Intent.CATEGORY_BROWSABLE) ?: intent)
                                .putExtra(Browser.EXTRA_APPLICATION_ID, MainFragment.AR_BROWSER_APPLICATION_ID))
                    }
                    true
                }
                // Treat other URLs according to the given configurations.
                isForMainFrame -> {
                    when {
                        // Intern domains are loaded by the WebView itself.
                        fragment.internDomains.any { uri.authority!!.appliesToDomain(it) } -> false
                        // If the fragment's start URL is unknown or this is the start URL, load it internally.
                        fragment.mainViewModel.startUrlLiveData.value.let { it == null || url.startsWith(it) } -> false
                        // It's an external URI, someone else should be able to handle it.
                        else -> {
                            fragment.handleUrl(url)
                            true
                        }
                    }
                }
                else -> false
            }
        } catch (exception: Exception) {
            // On failure, main-frame URLs are passed to the fragment to handle.
            isForMainFrame.thenAlso {
                fragment.handleUrl(url)
            }
        }
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        // Credentials are offered only to the host that MainFragmentAppHostReader returns.
        // runBlocking blocks the calling thread until that host is known.
        if (host != null && host == runBlocking { MainFragmentAppHostReader(fragment)() }) {
            val username = preddleCanter.cantOptional("2311093a1e594229")
            val password = preddleCanter.cantOptional("2f870e6a594b32dbae7c4a58a4c3291e")
            // If either value is missing, the default handling in super runs instead.
            if (username != null && password != null) {
                handler.proceed(username, password)
                return
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }
}
