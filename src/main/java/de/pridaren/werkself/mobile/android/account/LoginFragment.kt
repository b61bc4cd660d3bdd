/*
 * Shows the sign-in pages in a WebView whose URL comes from the activity-scoped
 * AuthenticationViewModel, so the view model decides which page loads. The WebView client sends
 * every navigation through handleRedirect, which catches the two localhost hosts and lets other
 * URLs load. Each finished page sets MainViewModel's splash flag and, for the logout page, tells
 * the view model the logout is done. A second observer adds or removes the age notice as the login
 * state moves into or out of TOO_YOUNG.
 */
package de.pridaren.werkself.mobile.android.account

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.AuthenticationViewModel.LoginState
import de.pridaren.werkself.mobile.android.ui.MainViewModel
import de.pridaren.werkself.mobile.android.ui.WindowInsetsListener
import de.pridaren.werkself.mobile.android.ui.view.BaseWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.InsetWebViewClient
import de.pridaren.werkself.mobile.android.ui.view.commonConfiguration

/**
 * Hosts the sign-in pages: the logout page while a sign-out reason is pending, otherwise the login
 * page, whose redirect to http://localhost hands the authorization code on, and whose cancel link
 * skips the login.
 */
class LoginFragment : Fragment(R.layout.fragment_login) {
    /**
     * Scoped to the activity, so both view models outlive this fragment's views and are shared
     * with the activity's other fragments.
     */
    private val viewModel: AuthenticationViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webcontent)!!
        webView.commonConfiguration()

        webView.webViewClient = InsetWebViewClient(object : BaseWebViewClient() {
            // Older WebViews call this string overload and newer ones call the request overload;
            // both go to handleRedirect, so the redirects are caught whichever one runs.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleRedirect(Uri.parse(url))

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleRedirect(request.url)

            override fun onPageFinished(view: WebView, url: String?) {
                // Set on every finished page, not only the first.
                mainViewModel.destroySplashLiveData.value = true
                // The logout page has done its work once loaded; the login page follows.
                if (url != null && Uri.parse(url).lastPathSegment == "logout") viewModel.logoutDone()
            }
        }, WindowInsetsListener(webView))

        // LiveData hands its latest value to a new observer, so a recreated view loads the current
        // page again.
        viewModel.currentUrlLiveData.observe(viewLifecycleOwner) { webView.loadUrl(it) }

        viewModel.loginStateLiveData.observe(viewLifecycleOwner) { state ->
            val ageIssue = childFragmentManager.findFragmentById(R.id.ageIssueContainer)
            // Adding only when no notice is there and removing only when one is keeps repeated
            // emissions of the same state from stacking notices or removing one twice.
            if (state == LoginState.TOO_YOUNG && ageIssue == null) {
                childFragmentManager.beginTransaction().replace(R.id.ageIssueContainer, AgeIssueFragment()).commit()
            } else if (state != LoginState.TOO_YOUNG && ageIssue != null) {
                childFragmentManager.beginTransaction().remove(ageIssue).commit()
            }
        }
    }

    /**
     * True keeps the WebView from loading the URL; false lets it load as usual.
     */
    private fun handleRedirect(uri: Uri): Boolean = when {
        // The hosts are compared whole, so "localhostcancel" never matches the "localhost" branch,
        // and the order of the two branches does not matter.
        uri.scheme == "http" && uri.host == "localhostcancel" -> {
            viewModel.accessTokenRepository.skipLogin()
            true
        }
        uri.scheme == "http" && uri.host == "localhost" -> {
            // Only the redirect answering this view model's own request carries a code to use.
            if (uri.getQueryParameter("state") == viewModel.requestCode) {
                viewModel.performTokenAcquisition(uri.getQueryParameter("code"))
            }
            // True even when the state does not match, so an unmatched redirect is dropped rather
            // than loaded.
            true
        }
        else -> false
    }
}
