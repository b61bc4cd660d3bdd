/*
 * Shows an onboarding web page in a WebView and keeps a progress view up until the page is ready.
 * onCreateView does the setup in order: it resets showWebContent, configures the WebView and its
 * client, builds the JS bridge, loads the localized URL, and then observes showWebContent. The
 * content is revealed either by the bridge's ready callback or by a load error. Both paths also
 * set the splash flag in the activity-scoped view model to true.
 */
package de.pridaren.werkself.mobile.android.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.distinctUntilChanged
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.databinding.FragmentOnboardingBinding
import de.pridaren.werkself.mobile.android.language.localizeUrl
import de.pridaren.werkself.mobile.android.ui.view.AppAuthWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.InsetWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.ProgressViewBinder
import de.pridaren.werkself.mobile.android.ui.view.WebViewBackPressedCallback
import de.pridaren.werkself.mobile.android.ui.view.afterWebAppInterception
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration
import de.pridaren.werkself.mobile.android.ui.view.errorHandler
import de.pridaren.werkself.mobile.android.webext.JsNativeBridge
import java.net.URL

open class OnboardingFragment : CustomLanguageFragment() {

    companion object {
        val TAG = "OnboardingFragment"
    }

    val viewModel: MainViewModel by activityViewModels()

    private var binding: FragmentOnboardingBinding? = null
    /**
     * Starts false. The bridge's onWebAppReady sets it to true, and the observer in onCreateView
     * then reveals the content.
     */
    val showWebContent = MutableLiveData(false)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): CoordinatorLayout = FragmentOnboardingBinding.inflate(inflater, container, false).also {
        binding = it
        // This field lives longer than the view, so a recreated view would otherwise see a stale
        // true and skip the progress state.
        showWebContent.value = false
        val webView = it.webcontent
        val binder = ProgressViewBinder(it.root, webView)
        val canter = PreddleCanter(getString(R.string.app_id))
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.commonConfiguration()
        val windowInsetsListener = WindowInsetsListener(webView)
        // The empty lambda means a finished page does nothing here. launchWhenStarted holds the
        // error path's splash removal and reveal until the fragment is at least started.
        webView.webViewClient = ConsentWebViewClient(
            canter,
            {},
            windowInsetsListener,
        )
            .errorHandler { _, _ ->
                // On a load error, drop the splash and show the content anyway
                lifecycle.coroutineScope.launchWhenStarted {
                    viewModel.destroySplashLiveData.value = true
                    binder.showContent()
                }
                true
            }
        // postValue delivers the ready flags on the main thread, whichever thread the bridge calls
        // from.
        val jsNativeBridge = JsNativeBridge(
            requireActivity(),
            webView,
            null,
            onWebAppReady = { _, _ ->
                showWebContent.postValue(true)
                viewModel.destroySplashLiveData.postValue(true)
            },
            onInternDomainsUpdated = {},
        )

        // Only the base URL is localized. The onboarding path and the w11nav=false query are
        // appended afterwards.
        val url = canter.cant("2a150d15010a1b630406155c09140a001c72555701171f5029481200")
            .localizeUrl(viewModel.currentLanguage) + "/onboarding?w11nav=false"
        webView.loadUrl(url)

        // distinctUntilChanged stops repeated true values from calling showContent again, and
        // false never triggers anything.
        showWebContent.distinctUntilChanged().observe(viewLifecycleOwner) { show ->
            if (show) {
                binder.showContent()
            }
        }

        // The callback is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed. Its lambda finishes the activity.
        activity?.let { activity ->
            activity.onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                WebViewBackPressedCallback(webView) {
                    activity.finish()
                }.afterWebAppInterception(jsNativeBridge),
            )
        }
    }.root

    override fun onDestroyView() {
        // Clearing the binding keeps the fragment from holding on to the destroyed view hierarchy.
        binding = null
        super.onDestroyView()
    }

    /**
     * The host supplier reads the stored base URL on each call and gives null when none is stored.
     */
    class ConsentWebViewClient(
        preddleCanter: PreddleCanter,
        val onPageFinishedListener: () -> Unit,
        windowInsetsListener: WindowInsetsListener,
    ) : InsetWebViewClient(
        AppAuthWebViewClient(
            { Bayer04Application.INSTANCE.preferences.baseUrl?.let { URL(it).host } },
            preddleCanter.cantOptional("2311093a1e594229"),
            preddleCanter.cantOptional("2f251f5500047e19120629132e041c00"),
        ),
        windowInsetsListener,
    ) {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            onPageFinishedListener()
        }
    }

}
