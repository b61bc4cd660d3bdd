/*
 * Runs the in-app login. It builds the authorization and logout URLs and exchanges the redirect
 * code for tokens on one background thread. It then checks age with a profile request and
 * publishes the result as a LoginState. The state also follows the repository's pending sign-out
 * reason, so an age-verification sign-out turns it into TOO_YOUNG.
 */
package de.pridaren.werkself.mobile.android.account

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04AppViewModel
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.appframe.asBayer04
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AuthenticationViewModel(application: Application) : Bayer04AppViewModel(application) {
    companion object {
        val TAG = "AuthenticationViewModel"
    }

    enum class LoginState {
        PENDING,
        ONGOING,
        FAILED,
        SUCCEEDED,
        TOO_YOUNG
    }

    val accessTokenRepository: AccessTokenRepository = application.asBayer04.accessTokenRepository
    val areSharedPreferencesUsable: Boolean = accessTokenRepository.areSharedPreferencesUsable

    /**
     * Made once per ViewModel and sent as the OAuth state parameter, so a redirect can be matched
     * to the request this instance started.
     */
    val requestCode: String = UUID.randomUUID().toString()
    /**
     * A single thread runs token acquisitions one after another; onCleared shuts it down.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Starts at PENDING. The source only ever moves the state to TOO_YOUNG and ignores every other
     * sign-out reason, including null.
     */
    private val loginStateMutableLiveData = MediatorLiveData<LoginState>().apply {
        value = LoginState.PENDING
        addSource(accessTokenRepository.pendingLogoutReasonLiveData) {
            if (it == AccessTokenRepository.SignOutReason.AGE_VERIFICATION) {
                value = LoginState.TOO_YOUNG
            }
        }
    }
    val loginStateLiveData: LiveData<LoginState> = loginStateMutableLiveData

    private val preddleCanter = PreddleCanter(application.getString(R.string.app_id))
    val loginBaseUri: Uri
        get() = Uri.parse(preddleCanter.cant("2a150d15010a1b630919021b055b110417271349515c5451"))
    val loginUrl: String
        get() = loginBaseUri.buildUpon()
            .appendPath("authorize")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", preddleCanter.cant("11272a032751451c1743273f5d393e113d352b2a2b185f631c08133f26121a38213b0702413c4605"))
            .appendQueryParameter("scope", "read write")
            .appendQueryParameter("redirect_uri", "http://localhost")
            .appendQueryParameter("state", requestCode)
            .appendQueryParameter("cancel_url", "http://localhostcancel")
            .build().toString()

    /**
     * An unchanged reason emits nothing new. Any non-null reason switches to the base URI plus
     * /logout, and null returns to the authorization URL.
     */
    val currentUrlLiveData = accessTokenRepository.pendingLogoutReasonLiveData.distinctUntilChanged().map {
        if (it != null) {
            loginBaseUri.buildUpon().appendPath("logout").build().toString()
        } else {
            loginUrl
        }
    }

    fun performTokenAcquisition(code: String?) {
        // A missing code fails at once on the calling thread with setValue, while the worker below
        // has to use postValue.
        if (code == null) {
            loginStateMutableLiveData.value = LoginState.FAILED
            return
        }
        loginStateMutableLiveData.value = LoginState.ONGOING
        worker.submit {
            runCatching {
                val canter = PreddleCanter(getApplication<Application>().getString(R.string.app_id))
                val baseUrl = canter.cant("2a150d15010a1b630919021b055b110417271349515c5451")

                /* Turn the code from the redirect into tokens */
                val tokens = InitialTokenRequest(baseUrl, code).invoke()
                accessTokenRepository.setTokens(tokens.access, tokens.refresh, tokens.jwt)

                // If the profile or age check fails, triggerSignOut follows. An
                // AgeVerificationException posts nothing and leaves TOO_YOUNG to the mediator
                // source, which reacts to the AGE_VERIFICATION reason.
                try {
                    accessTokenRepository.performRequestEventuallyRefreshingToken {
                        AgeVerifyingProfileRequest(accessTokenRepository, preddleCanter.cant("2abd5f10deb25516cfdd507947c8e9920ee78984909f")).invoke()
                    }
                    loginStateMutableLiveData.postValue(LoginState.SUCCEEDED)
                } catch (e: AgeVerifyingProfileRequest.AgeVerificationException) {
                    /* Age too low is no error */
                } catch (e: Exception) {
                    Log.e(TAG, "Initial profile request failed", e)
                    loginStateMutableLiveData.postValue(LoginState.FAILED)
                    accessTokenRepository.triggerSignOut()
                }
                tokens
            }.onFailure {
                loginStateMutableLiveData.postValue(LoginState.FAILED)
                accessTokenRepository.triggerSignOut()
            }
        }
    }

    override fun onCleared() {
        // shutdownNow interrupts a running acquisition and drops queued ones.
        worker.shutdownNow()
        super.onCleared()
    }

    fun logoutDone() {
        accessTokenRepository.pendingLogoutReason = -1
    }

    fun ageIssueNoticed() {
        // Only TOO_YOUNG goes back to PENDING and any other state is left alone, so repeated calls
        // from the notice screen do nothing more.
        if (loginStateMutableLiveData.value == LoginState.TOO_YOUNG) {
            loginStateMutableLiveData.postValue(LoginState.PENDING)
        }
    }
}
