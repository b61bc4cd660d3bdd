/*
 * Shows a localized age-restriction notice in a WebView and tells the shared
 * AuthenticationViewModel when the user has seen it, through ageIssueNoticed. Three routes lead to
 * that call: a back press, a tap on the root view, and a link in the page whose host is localhost.
 */
package de.pridaren.werkself.mobile.android.account

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.databinding.FragmentAgeIssueBinding
import de.pridaren.werkself.mobile.android.ui.WindowInsetsListener
import de.pridaren.werkself.mobile.android.ui.view.BaseWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.InsetWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration
import de.pridaren.werkself.mobile.android.util.thenAlso
import java.net.URL

class AgeIssueFragment : Fragment(R.layout.fragment_age_issue) {
    private val viewModel: AuthenticationViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is the lifecycle owner and the callback starts enabled, so a back press
        // here only reports the acknowledgement and does not run the default back handling.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.ageIssueNoticed()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentAgeIssueBinding.bind(view)
        val webView = binding.webView
        webView.commonConfiguration()

        webView.webViewClient = InsetWebViewClient(object : BaseWebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                (URL(url).authority == "localhost").thenAlso {
                    viewModel.ageIssueNoticed()
                }
        }, WindowInsetsListener(webView))
        // The asset name ends with the current language code; for example, language de loads
        // login_age16_de.html.
        webView.loadUrl("file:///android_asset/login_age16_${Bayer04Application.INSTANCE.languageManager.currentLanguage.locale.language}.html")
        view.setOnClickListener {
            viewModel.ageIssueNoticed()
        }
    }
}
