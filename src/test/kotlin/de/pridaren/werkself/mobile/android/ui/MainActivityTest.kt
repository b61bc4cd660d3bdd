/*
 * Drives MainActivity through its onboarding sequence, deep-link rewriting and web-view error
 * handling. Each test instance builds and sets up its own activity. shown() runs the main looper
 * so pending fragment transactions are committed before the container is read. Onboarding steps
 * are cleared through the application's repositories and preferences, and each time the next
 * fragment is expected. The web-view tests use RecordingWebView as WebView's shadow and call the
 * client callbacks directly with requests from request(). idle(seconds) moves Robolectric's clock
 * past the retry timeout.
 */
package de.pridaren.werkself.mobile.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.LoginFragment
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.finishOnboardingSteps
import de.pridaren.werkself.mobile.android.consent.ConsentFragment
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.run.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val app = (RuntimeEnvironment.getApplication() as Bayer04Application)
    /**
     * setup() runs create, start and resume, so the first fragment has already been requested when
     * a test body begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    /**
     * idleFor advances the paused main looper's clock by the given time and runs every task due by
     * then. With the default 0 it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns null while nothing sits in the container.
     */
    private fun shown(): Fragment? {
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
    }

    @Test
    fun eachPendingStepIsShownInTurnUntilTheMainShell() {
        assertTrue(shown() is LanguageSelectionFragment)
        // Each step is cleared through the state it reads rather than through its screen, so the
        // test checks only which fragment follows which: language, teaching, consent, login,
        // onboarding, then MainFragment.
        app.languageManager.setLanguage(Language.EN)
        assertTrue(shown() is TeachingFragment)
        app.preferences.teachingPending = false
        assertTrue(shown() is ConsentFragment)
        app.consentRepository.pending = false
        assertTrue(shown() is LoginFragment)
        app.accessTokenRepository.skipLogin()
        assertTrue(shown() is OnboardingFragment)
        app.userCustomizationRepository.onboardingPending.setValue(false)
        assertTrue(shown() is MainFragment)
    }

    @Test
    fun ticketAndShareLinksAreRewrittenForTheWebApp() {
        // The provider is scoped to the activity, so this is the MainViewModel the activity itself
        // uses, and its live data reflects the intents delivered below.
        val viewModel = activity.viewModelsForTest()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/de/spf/tickets/4711")))
        assertEquals(Uri.parse("hub://profile/tickets/4711"), viewModel.deepLinkUriLiveData.value)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/share?target=hub%3A%2F%2Fmatch%2F12")))
        assertEquals(Uri.parse("hub://match/12"), viewModel.deepLinkUriLiveData.value)
        // A link that already uses the hub scheme is expected unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hub://profile/settings")))
        assertEquals(Uri.parse("hub://profile/settings"), viewModel.deepLinkUriLiveData.value)
    }

    @Test
    fun aFailedPageShowsTheErrorPageWhoseLinksReloadAndOpenTheTickets() {
        // Every onboarding step is cleared with German chosen, and the error page expected below
        // is the _de one.
        app.finishOnboardingSteps(Language.DE)
        assertTrue(shown() is MainFragment)
        val webView = activity.findViewById<WebView>(R.id.webcontent)!!
        val client = shadowOf(webView).webViewClient
        // The URL the start page loaded is the one made to fail here and expected to be loaded
        // again by the reload link.
        val failed = shadowOf(webView).lastLoadedUrl
        // The URL is first recorded as visited and then fails, in the order a web view reports
        // them.
        client.doUpdateVisitedHistory(webView, failed, false)
        client.onReceivedError(webView, request(failed), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("file:///android_asset/loadingerror2_de.html", shadowOf(webView).lastLoadedUrl)

        // A true return means the client handled the link itself and the web view does not
        // navigate to it. The reload link loads the failed URL again.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://localhost/reload")))
        assertEquals(failed, shadowOf(webView).lastLoadedUrl)

        // The tickets link starts WalletActivity instead of loading anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://localhost/tickets")))
        assertEquals(WalletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theRetryButtonAppearsAfterTheTimeoutAndLoadsAgain() {
        app.finishOnboardingSteps(Language.DE)
        assertTrue(shown() is MainFragment)
        val retry = activity.findViewById<View>(R.id.retryButton)!!
        assertEquals(View.GONE, retry.visibility)
        // 16 seconds of looper time passes the timeout after which the retry and offline-tickets
        // buttons are shown.
        idle(16)
        assertEquals(View.VISIBLE, retry.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineTicketsButton)!!.visibility)

        retry.performClick()
        // The click's effects are posted, so the looper runs before the retry button is expected
        // hidden again.
        idle()
        assertEquals(View.GONE, retry.visibility)
        // the start page is loaded again, which starts the timeout again
        idle(16)
        assertEquals(View.VISIBLE, retry.visibility)
    }

    /**
     * A main-frame GET with a user gesture and no headers, which is all the client callbacks read
     * here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun MainActivity.viewModelsForTest(): MainViewModel =
        androidx.lifecycle.ViewModelProvider(this)[MainViewModel::class.java]
}
