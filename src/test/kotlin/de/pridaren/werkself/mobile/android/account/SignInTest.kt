/*
 * Runs sign-in against a local StandInServer that Routing is pointed at. A sign-in code is
 * exchanged for tokens, the tokens are stored, and an age-checking profile request runs through
 * performRequestEventuallyRefreshingToken. One test covers an accepted adult and a following
 * id-token request, and one covers refusal of unknown codes and reused refresh tokens. The third
 * covers an under-age user, who ends signed out with the age issue shown until back is pressed.
 * Every test instance starts its own server and stops it afterwards.
 */
package de.pridaren.werkself.mobile.android.account

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.account.AccessTokenRepository.SignOutReason
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.language.Language
import de.pridaren.werkself.mobile.android.run.RecordingWebView
import de.pridaren.werkself.mobile.android.standin.Routing
import de.pridaren.werkself.mobile.android.standin.StandInServer
import de.pridaren.werkself.mobile.android.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

/**
 * Sign-in on the stand-in server: the first commit's request classes get its address, whose own
 * addresses are hidden strings that give no usable URL here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignInTest {
    private val app = RuntimeEnvironment.getApplication() as Bayer04Application
    private val repository = app.accessTokenRepository
    /**
     * The server starts while the test instance is built, and its port is read back below, so no
     * fixed port is assumed.
     */
    private val server = StandInServer().start().also { Routing.install(it) }
    private val base = "https://127.0.0.1:${server.port}"

    @After
    fun stop() = server.stop()

    /** The code exchange and the age check as AuthenticationViewModel joins them, on a worker thread as there. */
    private fun signIn(firstName: String, repository: AccessTokenRepository = this.repository): Result<Profile> = Executors.newSingleThreadExecutor().submit<Result<Profile>> {
        // signInCode gives a nullable code, and the !! makes an unknown first name fail here
        // rather than inside the request.
        val tokens = InitialTokenRequest(base, server.signInCode(firstName)!!).invoke()
        repository.setTokens(tokens.access, tokens.refresh, tokens.jwt)
        // Only the profile step is caught into the Result, so a test can check its exception type.
        // A failure while exchanging the code or storing the tokens reaches the caller through
        // get() as an ExecutionException.
        runCatching { repository.performRequestEventuallyRefreshingToken { AgeVerifyingProfileRequest(repository, base).invoke() } }
    }.get()

    @Test
    fun aCodeIsExchangedForTokensThatAreStoredAndAnAdultPasses() {
        assertEquals("C-100001", signIn("Erika").getOrThrow().contactId)
        assertTrue(repository.isLoggedIn())
        // Runs the posts queued on the main looper so the LiveData holds the state after sign-in.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, repository.isLoginPendingLiveData.value)

        // userIdToken's request, joined as NativeFunctions joins it
        val idToken = repository.performRequestEventuallyRefreshingToken { IdTokenRequest(repository, base).invoke() }
        // An empty id_token would mean the request returned an answer without a token.
        assertTrue(idToken.getString("id_token").isNotEmpty())
    }

    @Test
    fun unknownCodesAndSpentRefreshTokensAreRefused() {
        assertThrows(AccessTokenException::class.java) { InitialTokenRequest(base, "unknown").invoke() }
        // The first exchange and first refresh succeed; the same refresh token used again is
        // refused, so each one is good for a single refresh.
        val refresh = InitialTokenRequest(base, server.signInCode("Erika")!!).invoke().refresh!!
        RefreshTokenRequest(base, refresh).invoke()
        assertThrows(AccessTokenException::class.java) { RefreshTokenRequest(base, refresh).invoke() }
    }

    @Test
    fun anUnderAgeUserIsSignedOutAndToldSoUntilItIsNoticed() {
        // Language, teaching and consent are settled first so MainActivity opens on the login
        // screen; otherwise the cast below fails.
        app.languageManager.setLanguage(Language.DE)
        app.preferences.teachingPending = false
        app.consentRepository.pending = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val login = activity.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) as LoginFragment
        // the repository the login screen's view model holds (Robolectric's view model factory can
        // keep an earlier test's application)
        val repository = ViewModelProvider(activity)[AuthenticationViewModel::class.java].accessTokenRepository

        // The server's data for Max fails the age check, so the profile step ends in
        // AgeVerificationException rather than a profile.
        assertTrue(signIn("Max", repository).exceptionOrNull() is AgeVerifyingProfileRequest.AgeVerificationException)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SignOutReason.AGE_VERIFICATION, repository.pendingLogoutReasonLiveData.value)
        assertFalse(repository.isLoggedIn())
        // Besides the sign-out reason, the stored access token is gone, not just the logged-in
        // flag.
        assertNull(repository.accessToken)
        assertTrue(login.childFragmentManager.findFragmentById(R.id.ageIssueContainer) is AgeIssueFragment)

        // Going back is what removes the age issue from the login screen's child container.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(login.childFragmentManager.findFragmentById(R.id.ageIssueContainer))
    }
}
