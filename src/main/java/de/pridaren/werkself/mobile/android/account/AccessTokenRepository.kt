package de.pridaren.werkself.mobile.android.account

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import de.pridaren.werkself.mobile.android.R
import de.pridaren.werkself.mobile.android.appframe.Bayer04Application
import de.pridaren.werkself.mobile.android.appframe.PreddleCanter
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.util.TAG
import de.pridaren.werkself.mobile.android.util.boolean
import de.pridaren.werkself.mobile.android.util.int
import de.pridaren.werkself.mobile.android.util.intLiveData
import de.pridaren.werkself.mobile.android.util.long
import de.pridaren.werkself.mobile.android.util.string
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Verwaltet Access-, Refresh- und JWT-Token. Der Refresh-Token dient zum Erneuern von sowohl Access- als auch JWT-Tokens.
 *
 * Access-Token und Refresh-Token werden verschlüsselt in den Shared Preferences abgelegt.
 */
class AccessTokenRepository(context: Context) {
    val preddleCanter = PreddleCanter(context.getString(R.string.app_id))

    private val mainKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    /**
     * Shared Preferences für Access- und Refresh-Token. Null, wenn die Shared Preferences nicht lesbar sind.
     */
    private val sharedPreferences: SharedPreferences? = runCatching {
        // If creating the encrypted preferences fails, sharedPreferences is null; token properties
        // then delegate to a null preferences object and isLoggedIn() always returns false.
        EncryptedSharedPreferences.create(
            FILENAME,
            mainKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }.getOrNull()
    val areSharedPreferencesUsable: Boolean
        get() = sharedPreferences != null

    /**
     * Shared Preferences für Daten, die notfalls auch unverschlüsselt abgelegt werden dürfen. Sind die verschlüsselten Shared Preferences nicht nutzbar,
     * werden unverschlüsselte verwendet.
     */
    private val sharedPreferencesMaybeInsecure: SharedPreferences =
        sharedPreferences ?: context.applicationContext.getSharedPreferences(FILENAME_INSECURE, Context.MODE_PRIVATE)

    private val executor = Executors.newSingleThreadExecutor()

    var accessToken: String? by sharedPreferences.string(PREF_TOKEN)
        private set
    var jwtToken: String? by sharedPreferences.string(PREF_JWT_TOKEN)
        private set
    var refreshToken: String? by sharedPreferences.string(PREF_REFRESH_TOKEN)
        private set
    var skipLogin: Boolean by sharedPreferencesMaybeInsecure.boolean(PREF_SKIPPED)
    /**
     * Hat der Nutzer sein Alter verifiziert?
     */
    var ageVerified: Boolean by sharedPreferences.boolean(PREF_AGE_VERIFIED)
    /**
     * Ordinalwert des [SignOutReason] eines vorgemerkten Logouts, -1 wenn keiner vorgemerkt ist.
     */
    var pendingLogoutReason: Int by sharedPreferencesMaybeInsecure.int(PREF_LOGOUT, -1)
    /**
     * Zeitpunkt, an dem der Access-Token als nächstes Mal erneuert wird.
     */
    var nextPeriodicTokenRefresh: Long by sharedPreferences.long(PREF_REFRESH_TIMESTAMP, -1L)

    val pendingLogoutReasonLiveData: LiveData<SignOutReason?> =
        sharedPreferencesMaybeInsecure.intLiveData(PREF_LOGOUT, -1).map { integer -> SignOutReason.entries.getOrNull(integer) }

    /**
     * LiveData, das `true` ist, solange ein Login-Vorgang nötig ist.
     */
    val isLoginPendingLiveData = LoginPendingLiveData()

    private var redirectUri: String? = null
    /**
     * Returns the stored redirect URI once and clears it, so a second call returns null.
     */
    fun takeRedirectUri(): String? {
        val redirectUri = redirectUri
        this.redirectUri = null
        return redirectUri
    }

    /**
     * Ist der Nutzer angemeldet? Dann ist das Alter verifiziert und ein Access- oder Refresh-Token vorhanden.
     */
    fun isLoggedIn(): Boolean = sharedPreferences != null && ageVerified && (accessToken != null || refreshToken != null)

    /**
     * Lädt die Access-Tokens neu.
     *
     * Wirft [AccessTokenException], wenn kein Refresh-Token vorhanden ist oder dieser nicht mehr akzeptiert wird.
     *
     * @return JWT-Token aus der Antwort auf den Refresh-Request.
     */
    fun performTokenRefresh(): String? {
        val refreshToken = refreshToken
        if (refreshToken == null) {
            throw AccessTokenException()
        }

        try {
            val request = RefreshTokenRequest(preddleCanter.cant("2a150d15010a1b630919021b055b110417271349515c5451"), refreshToken)
            val triple = request.invoke()
            setTokens(triple.access, triple.refresh, triple.jwt)
            isLoginPendingLiveData.updateValue()

            if (Stage.CURRENT != Stage.LIVE) Log.i(TAG, "Token successfully refreshed.")
            return triple.jwt
        } catch (e: AccessTokenException) {
            Log.i(TAG, "Token expired", e)
            // forceLogin is false so skipLogin keeps its value; an expired session then does not
            // force the login screen if the user had skipped it before.
            clearLoginData(forceLogin = false)
            throw e
        }
    }

    /**
     * Clears all tokens and the age flag; with forceLogin true, skipLogin is also reset so the
     * login screen appears again.
     */
    private fun clearLoginData(redirectUri: String? = null, forceLogin: Boolean = true) {
        if (Stage.CURRENT.isPreProduction) Log.i(TAG, "Resetting login data...")
        nextPeriodicTokenRefresh = -1L
        accessToken = null
        refreshToken = null
        jwtToken = null
        ageVerified = false
        if (forceLogin) skipLogin = false
        this.redirectUri = redirectUri
        isLoginPendingLiveData.updateValue()

        NotificationBroker.clearProfile()
        Bayer04Application.INSTANCE.geofencing.reset()
    }

    fun triggerSignIn(redirectUri: String? = null) {
        clearLoginData(redirectUri)
    }

    fun triggerSignOut(reason: SignOutReason = SignOutReason.OTHER, redirectUri: String? = null) {
        // The reason is written to the insecure-capable preferences before clearing, so it
        // survives even when the encrypted preferences are unusable and
        // pendingLogoutReasonLiveData can report it.
        pendingLogoutReason = reason.ordinal
        clearLoginData(redirectUri)
        NotificationBroker.reset()
    }

    /**
     * Erneuert den Access-Token im Hintergrund per Profil-Request, wenn der Zeitpunkt für die periodische Erneuerung überschritten wurde.
     */
    fun eventuallyRefreshToken() {
        // The single-thread executor serializes background refreshes, so two calls never run a
        // refresh in parallel from here.
        executor.submit {
            if (isLoggedIn()) {
                val nextRefresh = nextPeriodicTokenRefresh
                // A value of -1 (never set or cleared by logout) disables periodic refresh until a
                // backend request succeeds and sets a real time.
                if (System.currentTimeMillis() > nextRefresh && nextRefresh > 0) {
                    if (Stage.CURRENT != Stage.LIVE) Log.i(TAG, "Performing profile request to refresh access token")
                    performRequestEventuallyRefreshingToken { AgeVerifyingProfileRequest(this, preddleCanter.cant("2a150d15010a1b631201125c09140a001c7255570117")).invoke() }
                }
            }
        }
    }

    /**
     * Führt den Backend-Request aus und wiederholt ihn ggf. einmalig nach Refresh des Access-Tokens. Danach ist die nächste periodische Erneuerung in 14 Tagen
     * fällig.
     */
    fun <T> performRequestEventuallyRefreshingToken(request: () -> T): T {
        var result: T
        // The request is retried at most once: if the second attempt throws AccessTokenException
        // again, it propagates to the caller without another refresh.
        try {
            result = request()
        } catch (e: AccessTokenException) {
            performTokenRefresh()
            result = request()
        }
        // The 14-day window is set only after a successful request, so a failing request or
        // refresh leaves the old due time; calls made now push the next check to now plus 14 days.
        nextPeriodicTokenRefresh = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14)
        return result
    }

    fun setTokens(access: String, refresh: String? = null, jwt: String? = null) {
        // Storing a new refresh token also sets skipLogin, so a completed sign-in hides the login
        // prompt even after a prior forced logout.
        if (refresh != null) {
            this.refreshToken = refresh
            skipLogin = true
        }
        if (jwt != null) {
            this.jwtToken = jwt
        }
        this.accessToken = access
        isLoginPendingLiveData.updateValue()
    }

    fun invalidateAccessToken() {
        // Only an existing access token is replaced, so a logged-out state stays null; the value
        // is non-null, so the next request fails and goes through the refresh path.
        if (accessToken != null) {
            this.accessToken = "INVALID TOKEN - do not accept!"
        }
    }

    fun skipLogin() {
        skipLogin = true
        isLoginPendingLiveData.updateValue()
    }

    inner class LoginPendingLiveData : LiveData<Boolean>() {
        /**
         * Runs during construction of the repository, so updateValue reads the preferences
         * properties and must see them already initialized; this field is declared after them.
         */
        init {
            updateValue()
        }

        internal fun updateValue() {
            // Login is pending when it was not skipped and either the encrypted preferences are
            // unusable or no refresh token is stored; a missing access token alone does not
            // trigger login.
            val loginPending = !skipLogin && (sharedPreferences == null || refreshToken == null)
            if (Stage.CURRENT.isPreProduction) Log.i(TAG, "Setting LoginPendingLiveData to $loginPending")
            // setValue is only allowed on the main thread; from other threads such as the executor
            // the value is delivered via postValue, and only the latest value is dispatched.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                value = loginPending
            } else {
                postValue(loginPending)
            }
        }
    }

    enum class SignOutReason {
        /**
         * Irgendein Grund außer den nachgenannten.
         */
        OTHER,

        /**
         * Abmeldung wegen der Altersverifikation.
         */
        AGE_VERIFICATION,

        /**
         * Shared Preferences nicht mehr zugänglich.
         */
        SHARED_PREFERENCES_BROKEN
    }

    companion object {
        val TAG: String = AccessTokenRepository::class.java.simpleName
        const val FILENAME = "accessToken.secure.pref"
        const val FILENAME_INSECURE = "accessToken.insecure.pref"
        const val PREF_TOKEN = "token"
        const val PREF_JWT_TOKEN = "token_jwt"
        const val PREF_REFRESH_TOKEN = "refreshToken"
        const val PREF_SKIPPED = "loginSkipped"
        const val PREF_LOGOUT = "doLogout"
        const val PREF_AGE_VERIFIED = "ageOk"
        const val PREF_REFRESH_TIMESTAMP = "refreshTimestamp"
    }
}
