/*
 * Shows the cookie consent onboarding page in a WebView, with a loading spinner over it until the
 * page reports it is ready. onCreateView connects a ConsentWebViewClient, wrapped for insets and
 * errors, and a JsNativeBridge to the WebView, then loads the localized page. The bridge and error
 * callbacks write to showWebContent and to the shared MainViewModel's destroySplashLiveData.
 * showWebContent is the state shared between those callbacks and the spinner observer.
 */
package de.pridaren.werkself.mobile.android.consent

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.databinding.FragmentConsentBinding
import de.pridaren.werkself.mobile.android.language.localizeUrl
import de.pridaren.werkself.mobile.android.ui.MainViewModel
import de.pridaren.werkself.mobile.android.ui.WindowInsetsListener
import de.pridaren.werkself.mobile.android.ui.view.AppAuthWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.ProgressViewBinder
import de.pridaren.werkself.mobile.android.ui.view.WebViewBackPressedCallback
import de.pridaren.werkself.mobile.android.ui.view.WebViewClientInterface
import de.pridaren.werkself.mobile.android.ui.view.InsetWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.afterWebAppInterception
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration
import de.pridaren.werkself.mobile.android.ui.view.errorHandler
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge
import java.net.URL

class ConsentFragment : Fragment() {

    // Use the global MainViewModel
    val viewModel: MainViewModel by activityViewModels()

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    var binding: FragmentConsentBinding? = null

    /**
     * Controlling Main Webview visibility after loading
     * 1. LoadingSpinner shown
     * 2. Webpage loaded in the background
     * 3. LoadingSpinner removed -> showWebContent = true
     */
    val showWebContent = MutableLiveData(false)

    companion object {
        val TAG = ConsentFragment::class.java.simpleName
    }

    /**
     * Builds the view, attaches the WebView clients and the bridge, and starts the page load
     * before returning the root.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): CoordinatorLayout {

        FragmentConsentBinding.inflate(inflater, container, false).let { consentBinding ->
            binding = consentBinding

            // The fragment instance, and with it this LiveData, can outlive its view. Resetting
            // here makes a recreated view start with the spinner instead of an earlier true.
            showWebContent.value = false

            val webview = consentBinding.webcontent // Main Webview

            // Observing and showing WebView visibility
            val root = consentBinding.root
            // showContent on this binder is the single call that reveals the WebView. Both the
            // error handler and the showWebContent observer use it.
            val progressViewBinder = ProgressViewBinder(
                container = root,
                webView = webview,
                drawable = R.drawable.loading_spinner_red
            )

            val appId: String = getString(R.string.app_id)
            // One instance serves both the page URL and the client's username and password, all
            // derived from the app_id resource.
            val preddleCanter = PreddleCanter(appId)

            // Transparent background
            webview.setBackgroundColor(Color.TRANSPARENT)

            webview.commonConfiguration()

            // The page-finished listener is a no-op, so content is revealed only by the error path
            // or the INITIALIZED event.
            val webViewClient = ConsentWebViewClient(
                preddleCanter = preddleCanter,
                onPageFinishedListener = {}
            ).errorHandler { _, _ ->
                viewModel.destroySplashLiveData.value = true
                // The error path reveals content directly, without waiting for showWebContent. It
                // uses value rather than postValue, so it must run on the main thread.
                progressViewBinder.showContent()
                true
            }

            // Inset handling wraps the consent client, and the consent client stays the delegate.
            webview.webViewClient = InsetWebViewClient(
                delegate = webViewClient,
                webViewInsetListener = WindowInsetsListener(webview)
            )

            // The bridge callbacks use postValue, which works from any thread. Only
            // ConsentUiEvent.INITIALIZED flips showWebContent; every other consent event is
            // ignored.
            val webViewBridge: JsNativeBridge =
                JsNativeBridge(
                    activity = requireActivity(),
                    webView = webview,
                    radioService = null,
                    onWebAppReady = { _, _ ->
                        viewModel.destroySplashLiveData.postValue(true)
                    },
                    onInternDomainsUpdated = { _ -> },
                    onCookieConsentInitialized = { event ->
                        if (event == ConsentUiEvent.INITIALIZED) {
                            // This feeds the observer below, which calls showContent.
                            showWebContent.postValue(true)
                        }
                    },
                )

            // Kept in encoded form; only the cant call below turns it into the base URL string.
            val encodedUrl = "2a150d15010a1b630406155c09140a001c72555701171f5029481200"

            val decodedUrl = preddleCanter.cant(encodedUrl)
            val currentLanguage = viewModel.currentLanguage
            // The base URL is adapted to the language currently held by the view model before the
            // path is appended.
            val localizedUrl = decodedUrl.localizeUrl(currentLanguage)

            // w11background=transparent pairs with the transparent WebView background set above.
            webview.loadUrl("$localizedUrl/onboarding/cookies?w11nav=false&w11background=transparent")

            // Show the web content once it is ready
            showWebContent.distinctUntilChanged().observe(viewLifecycleOwner) {
                // distinctUntilChanged lets repeated true posts reveal content only once. Tying
                // the observer to viewLifecycleOwner drops it with the view.
                if (it)
                    progressViewBinder.showContent()
            }

            // Adding WebView back navigation.
            activity?.apply {
                // The callback is scoped to the view lifecycle. When it escalates, the hosting
                // activity is finished instead of popping the fragment. afterWebAppInterception
                // lets the bridge take part in back handling.
                onBackPressedDispatcher?.let { onBackPressedDispatcher ->
                    onBackPressedDispatcher.addCallback(
                        viewLifecycleOwner,
                        WebViewBackPressedCallback(
                            webView = webview,
                            escalate = {
                                finish()
                            }
                        ).afterWebAppInterception(
                            webViewBridge
                        )
                    )
                }
            }
            // Returning inside let exits onCreateView directly with the inflated root.
            return consentBinding.root
        }
    }

    override fun onDestroyView() {
        // Dropping the binding stops the fragment from holding views after they are destroyed.
        binding = null
        super.onDestroyView()
    }

    /**
     * The domain comes from the host of the stored base URL. It is null when no base URL is saved,
     * and java.net.URL throws on a malformed one. The username and password come from cantOptional
     * on fixed strings.
     */
    class ConsentWebViewClient(
        preddleCanter: PreddleCanter,
        val onPageFinishedListener: () -> Unit,
    ) : AppAuthWebViewClient(
        domainRetriever = { Bayer04Application.INSTANCE.preferences.baseUrl?.let { URL(it).host } },
        username = preddleCanter.cantOptional("2311093a1e594229"),
        password = preddleCanter.cantOptional("2f870e6a594b32dbae7c4a58a4c3291e")
    ), WebViewClientInterface {
        override fun onPageFinished(view: WebView, url: String?) {
            // The qualified super call picks the AppAuthWebViewClient implementation explicitly,
            // because WebViewClientInterface is also a supertype. The listener runs after it.
            super<AppAuthWebViewClient>.onPageFinished(view, url)
            onPageFinishedListener()
        }
    }
}
