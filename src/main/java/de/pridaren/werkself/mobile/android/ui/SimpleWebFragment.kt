/*
 * Shows a WebView that loads the URI from the hosting activity's intent data, rewritten by
 * localizeUrl for the app's current language. The view binding exists only between onCreateView
 * and onDestroyView. The web view client looks up the host of the stored base URL each time it
 * needs it, and gets a username and password from a PreddleCanter built from the app_id string.
 */
package de.pridaren.werkself.mobile.android.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.coordinatorlayout.widget.CoordinatorLayout
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.databinding.FragmentSimpleWebBinding
import de.pridaren.werkself.mobile.android.language.localizeUrl
import de.pridaren.werkself.mobile.android.ui.view.AppAuthWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration
import de.pridaren.werkself.mobile.android.ui.view.errorHandler
import java.net.URL

open class SimpleWebFragment : CustomLanguageFragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    var binding: FragmentSimpleWebBinding? = null

    private fun getUri(): Uri? {
        // Null when the fragment has no activity or the intent carries no data.
        return activity?.intent?.data
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): CoordinatorLayout {
        binding = FragmentSimpleWebBinding.inflate(inflater, container, false)

        binding!!.webcontent.apply {
            commonConfiguration()

            // the client credentials are stored obfuscated and decoded with the app id
            val canter = PreddleCanter(getString(R.string.app_id))

            // domainRetriever reads baseUrl at call time and gives null when it is unset; a value
            // java.net.URL cannot parse throws MalformedURLException. The errorHandler lambda
            // returns true for every request and error.
            webViewClient = AppAuthWebViewClient(
                    domainRetriever = {
                        with(Bayer04Application.INSTANCE.preferences) {
                            baseUrl?.let { URL(it).host }
                        }
                    },
                    username = canter.cantOptional("2311093a1e594229"),
                    password = canter.cantOptional("2f870e6a594b32dbae7c4a58a4c3291e"),
                ).errorHandler { request: WebResourceRequest, error: WebResourceError ->
                true
            }

            // With no URI the WebView is set up but nothing is loaded.
            getUri()?.also { uri -> loadUrl(uri.toString().localizeUrl(Bayer04Application.INSTANCE.languageManager.currentLanguage)) }
        }

        return binding!!.root
    }

    /**
     * Dropping the binding lets the destroyed view hierarchy be collected while the fragment
     * instance lives on.
     */
    override fun onDestroyView() {
        binding = null

        super.onDestroyView()
    }
}
