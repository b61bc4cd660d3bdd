package de.pridaren.werkself.mobile.android.webext

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity

import com.urbanairship.UAirship

import de.pridaren.werkself.mobile.android.BuildConfig
import de.pridaren.werkself.mobile.android.account.AccessTokenRepository
import de.pridaren.werkself.mobile.android.account.IdTokenRequest
import de.pridaren.werkself.mobile.android.appframe.ScreenReaderMonitor
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.consent.ConsentStatus
import de.pridaren.werkself.mobile.android.consent.ConsentUiEvent
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.passbook.PassbookConnector
import de.pridaren.werkself.mobile.android.push.NotificationBroker
import de.pridaren.werkself.mobile.android.ui.WalletActivity
import de.pridaren.werkself.mobile.android.util.force
import de.pridaren.werkself.mobile.android.util.nullableString
import de.pridaren.werkself.mobile.android.util.toJSONArray
import de.pridaren.werkself.mobile.android.util.toStringList
import de.pridaren.werkself.mobile.android.util.withString

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Answers one call of the web app: the result (or an [ErrorResult]) and the id of the call it
 * answers; a null or blank id means the call was a notification and the answer is dropped.
 */
typealias Callback = (result: Result?, id: String?) -> Unit

/**
 * A function the web app can call: its params, the id of the call, and the callback that answers
 * it.
 */
typealias FunctionSignature = (params: JSONObject?, id: String?, callback: Callback) -> Unit

/**
 * The native side of the functions the web app calls through [JsNativeBridge]; every function
 * answers through its callback, errors through the helpers in Callback.kt.
 *
 * Calls arrive on the bridge's worker threads: work on views and screens is handed to the started
 * activity ([JsNativeBridge.runOnStartedActivity]) or to the main thread.
 */
class NativeFunctions(
    private val activity: FragmentActivity,
    private val jsNativeBridge: JsNativeBridge,
    private val onWebAppReady: (msgRoutingRules: List<String>) -> Unit,
    private val onInternDomainsUpdated: (internDomains: List<String>) -> Unit,
    private val onUserPictureEdit: (() -> Unit)?,
    private val onPickContact: ((requestId: String) -> Unit)?,
    private val setBrightnessDelegate: (Float) -> Boolean,
    private val onOpenImage: ((imageUrl: String) -> Unit)?,
    private val onCookieConsentInitialized: ((consentEvent: ConsentUiEvent) -> Unit)?,
    private val requestLocationPermissionLauncher: ActivityResultLauncher<String>?,
    private val requestPostNotificationsPermissionLauncher: ActivityResultLauncher<String>?,
    private val screenReaderMonitor: ScreenReaderMonitor,
) {
    private val app = activity.asBayer04App
    /**
     * This is a getter, so the repository is read from the app at each use instead of being
     * captured.
     */
    private val accessTokenRepository get() = app.accessTokenRepository

    /** The APF base, the one the profile request of AccessTokenRepository uses. */
    private val apfApiBaseUrl get() = accessTokenRepository.preddleCanter.cant("2a8cf406543547a329423308390c556c35532eb64f4f")

    /* App lifecycle */

    fun echo(params: JSONObject?, id: String?, callback: Callback) {
        // The params are answered as given; a null params gives a null result.
        callback(params?.wrap(), id)
    }

    /** params: msgRoutingRules, the push tags the web app starts push with. */
    fun appReady(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // A missing msgRoutingRules still signals readiness, with an empty list.
        onWebAppReady(params?.optJSONArray("msgRoutingRules")?.toStringList() ?: emptyList())
        null
    }

    fun reportWebAppNavigationStart(params: JSONObject?, id: String?, callback: Callback) {
        callback(null, id)
    }

    /** params: url, the page the web app navigated to; it selects the hub that is tracked. */
    fun reportWebAppNavigationEnd(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // Without a url, the tracked hub stays as it was.
        params?.nullableString("url")?.let { NotificationBroker.updateHub(it) }
        null
    }

    /** params: internDomains, the domains the WebView keeps instead of opening externally. */
    fun setConfiguration(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // An absent internDomains keeps the current list, while an empty array replaces it with
        // none.
        params?.optJSONArray("internDomains")?.toStringList()?.let(onInternDomainsUpdated)
        null
    }

    /* Inbox */

    /** params: ids, the messages wanted; without it the whole inbox. */
    fun inboxList(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // A missing ids passes null, which means the whole inbox, while an empty array is passed
        // on as empty.
        ArrayResult(NotificationBroker.getInboxMessages(params?.optJSONArray("ids")?.toStringList()))
    }

    /** params: id of the message to open. */
    fun inboxAction(params: JSONObject?, id: String?, callback: Callback) {
        // The id is checked before waiting for an activity, so a missing id is answered at once.
        val messageId = params?.nullableString("id") ?: return callback.respondError(id, "id missing")
        jsNativeBridge.runOnStartedActivity {
            // answer sits inside the activity block, so a failure there still reaches the web app
            // as an error.
            callback.answer(id) {
                NotificationBroker.openInboxMessage(it, messageId)
                null
            }
        }
    }

    /** params: ids of the messages to delete. */
    fun inboxDelete(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        NotificationBroker.deleteInboxMessages(params.messageIds())
        null
    }

    /** params: ids of the messages to mark read. */
    fun inboxMarkRead(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        NotificationBroker.inboxMarkRead(*params.messageIds().toTypedArray())
        null
    }

    /**
     * Unlike in inboxList, a missing ids gives an empty list here, not null.
     */
    private fun JSONObject?.messageIds() = this?.optJSONArray("ids")?.toStringList() ?: emptyList()

    /* Session and user */

    fun userSession(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(JSONObject().put("loggedIn", accessTokenRepository.isLoggedIn()))
    }

    fun userCredentials(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(
            JSONObject()
                .force("accessToken", accessTokenRepository.accessToken)
                .force("jwt", accessTokenRepository.jwtToken)
        )
    }

    /** The id token from APF, refreshing the access token once when it was rejected. */
    fun userIdToken(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // The request is built inside the block, so every attempt, including the one after a
        // refresh, gets a new request.
        ObjectResult(accessTokenRepository.performRequestEventuallyRefreshingToken {
            IdTokenRequest(accessTokenRepository, apfApiBaseUrl).invoke()
        })
    }

    fun getApfHost(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // Only the host of the APF base is sent, and it is null when the base has none.
        ObjectResult(JSONObject().force("host", Uri.parse(apfApiBaseUrl).host))
    }

    /** params: redirectUri, where the web app goes once signed in again. */
    fun editUserSession(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        accessTokenRepository.triggerSignIn(params?.nullableString("redirectUri"))
        null
    }

    /** params: redirectUri, where the web app goes once signed in. */
    fun signIn(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        accessTokenRepository.triggerSignIn(params?.nullableString("redirectUri"))
        null
    }

    /** params: redirectUri, where the web app goes after signing out. */
    fun logout(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // redirectUri is passed by name, because triggerSignOut's first parameter is the reason,
        // as devEncryptedSharedPreferencesUnusable shows.
        accessTokenRepository.triggerSignOut(redirectUri = params?.nullableString("redirectUri"))
        null
    }

    fun getDeviceInfo(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(JSONObject().put("screenReaderEnabled", screenReaderMonitor.isScreenReaderEnabled))
    }

    /**
     * Push switch and tags, and the state of the notification and location permissions; the
     * notification permission reported here is what MainFragment compares on resume.
     */
    fun userPreferences(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(userPreferences())
    }

    /**
     * params: pushEnabled (switching it on asks for the notification permission where it is
     * missing), pushTags, requestLocationPermission. Answers the preferences as they are now; the
     * permission launchers' results are reported through userPreferencesChanged.
     */
    fun userPreferencesUpdate(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        if (params != null) {
            if (params.has("pushEnabled")) {
                // getBoolean throws for a value that is not a boolean or a "true"/"false" string.
                // answer turns that into an error, and the keys after it are not applied.
                NotificationBroker.isPushEnabled = params.getBoolean("pushEnabled")
            }
            params.optJSONArray("pushTags")?.let { NotificationBroker.pushTags = it.toStringList() }
            val permissionManager = NotificationBroker.postNotificationsPermissionManager
            // optBoolean is false when pushEnabled is absent, so only an explicit true asks for
            // the permission.
            if (params.optBoolean("pushEnabled") && !permissionManager.isPostNotificationsPermissionGranted) {
                requestPostNotificationsPermissionLauncher?.let { launcher ->
                    jsNativeBridge.runOnStartedActivity { permissionManager.requestPostNotificationsPermission(activity, launcher) }
                }
            }
            if (params.optBoolean("requestLocationPermission")) {
                requestLocationPermissionLauncher?.let { launcher ->
                    jsNativeBridge.runOnStartedActivity { app.geofencing.requestNextLocationPermission(activity, launcher) }
                }
            }
        }
        // This is read after the updates, so the answer shows the values just set.
        ObjectResult(userPreferences())
    }

    private fun userPreferences(): JSONObject {
        val postNotificationsPermission = NotificationBroker.postNotificationsPermissionManager.isPostNotificationsPermissionGranted
        // The value is recorded on every read, so what is compared later is what the web app last
        // saw.
        jsNativeBridge.reportedPostNotificationPermission = postNotificationsPermission
        return JSONObject()
            .put("pushEnabled", NotificationBroker.isPushEnabled)
            .put("pushTags", NotificationBroker.pushTags.toJSONArray())
            .put("postNotificationsPermission", postNotificationsPermission)
            .force("locationPermission", app.geofencing.currentLocationPermissionLevel.webAppState)
    }

    /** Lets the user choose the app's language (MainFragment opens the chooser). */
    fun chooseLocale(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        app.languageManager.pendingActionFlow.value = LanguageManager.Action.CHOOSE
        null
    }

    /* Dev */

    fun devShowVersion(params: JSONObject?, id: String?, callback: Callback) {
        jsNativeBridge.runOnStartedActivity {
            Toast.makeText(it, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", Toast.LENGTH_LONG).show()
            callback(null, id)
        }
    }

    fun devDetermineAirshipId(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(JSONObject().force("channelId", UAirship.shared().channel.id))
    }

    fun devResetConsent(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        app.consentRepository.clear()
        null
    }

    fun devResetTeaching(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        app.preferences.teachingPending = true
        null
    }

    fun devRefreshToken(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(JSONObject().force("jwt", accessTokenRepository.performTokenRefresh()))
    }

    fun devAirshipChannelTags(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ArrayResult(NotificationBroker.activeChannelTags.toJSONArray())
    }

    /** Shows whatever params it is given. */
    fun devGeneric(params: JSONObject?, id: String?, callback: Callback) {
        jsNativeBridge.runOnStartedActivity {
            AlertDialog.Builder(it).setTitle("devGeneric").setMessage(params?.toString(2)).show()
            callback(null, id)
        }
    }

    /** Sends its params to the web app's echo and answers with what comes back. */
    fun devInterchangeableTest(params: JSONObject?, id: String?, callback: Callback) {
        // The answer comes only once the web app's echo returns, and an error from it is passed on
        // as this call's error.
        jsNativeBridge.sendRequest("echo", params) { result, error ->
            if (error != null) callback.respondError(id, error) else callback(RawResult(result), id)
        }
    }

    /** Acts as if the encrypted preferences had become unusable: signs out for that reason. */
    fun devEncryptedSharedPreferencesUnusable(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        accessTokenRepository.triggerSignOut(AccessTokenRepository.SignOutReason.SHARED_PREFERENCES_BROKEN)
        null
    }

    /** params: enabled; without it the delay is toggled. Answers whether it is on now. */
    fun devDebugStartDelay(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        val preferences = app.preferences
        // Both fallbacks negate the current value, so a missing enabled or missing params flips
        // the setting, for example on becomes off.
        preferences.debugStartDelayEnabled = params?.optBoolean("enabled", !preferences.debugStartDelayEnabled)
            ?: !preferences.debugStartDelayEnabled
        // The answer is the text true or false.
        RawResult(preferences.debugStartDelayEnabled.toString())
    }

    /** params: name of the live update to start. */
    fun devLiveActivityEvent(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // A missing name throws inside answer, so the web app receives it as an error.
        NotificationBroker.startLiveUpdates(params?.nullableString("name") ?: throw IllegalArgumentException("name missing"))
        null
    }

    /** Shows the build's plain values; the hidden ones stay out. */
    fun devShowBuildConfig(params: JSONObject?, id: String?, callback: Callback) {
        val values = listOf(
            "APPLICATION_ID" to BuildConfig.APPLICATION_ID,
            "BUILD_TYPE" to BuildConfig.BUILD_TYPE,
            "DEBUG" to BuildConfig.DEBUG,
            "VERSION_NAME" to BuildConfig.VERSION_NAME,
            "VERSION_CODE" to BuildConfig.VERSION_CODE,
            "STAGE" to BuildConfig.STAGE,
            "LANG" to BuildConfig.LANG,
            "LOGIN" to BuildConfig.LOGIN,
            "STRICT_MODE" to BuildConfig.STRICT_MODE,
            "BUILD_TIME" to BuildConfig.BUILD_TIME,
        )
        jsNativeBridge.runOnStartedActivity {
            AlertDialog.Builder(it).setTitle("BuildConfig")
                .setMessage(values.joinToString("\n") { (name, value) -> "$name: $value" }).show()
            callback(null, id)
        }
    }

    /* Gimbal: the app's geofencing, which lives on the main thread */

    fun gimbalStart(params: JSONObject?, id: String?, callback: Callback) {
        // Geofencing runs on the main thread, so the answer is sent from there too.
        app.mainHandler.post {
            // The answer waits for start to report, and is the text true or false.
            app.geofencing.start { started -> callback(RawResult(started.toString()), id) }
        }
    }

    fun gimbalStop(params: JSONObject?, id: String?, callback: Callback) {
        app.mainHandler.post {
            app.geofencing.stop()
            callback(null, id)
        }
    }

    fun gimbalReset(params: JSONObject?, id: String?, callback: Callback) {
        app.mainHandler.post {
            app.geofencing.reset()
            callback(null, id)
        }
    }

    /** The introduction's consent: asks for the next location permission. */
    fun gimbalIntro(params: JSONObject?, id: String?, callback: Callback) {
        // The launcher is checked before waiting for an activity, so a host without one gets an
        // error at once.
        val launcher = requestLocationPermissionLauncher ?: return callback.respondError(id, "location permission unavailable")
        jsNativeBridge.runOnStartedActivity {
            app.geofencing.requestNextLocationPermission(activity, launcher)
            // This answers once the request is made, not with the permission result.
            callback(null, id)
        }
    }

    fun gimbalStatus(params: JSONObject?, id: String?, callback: Callback) {
        app.mainHandler.post {
            callback(ObjectResult(app.geofencing.report()), id)
        }
    }

    /* Settings */

    /** Opens the app's page in the system settings. */
    fun appSettings(params: JSONObject?, id: String?, callback: Callback) {
        jsNativeBridge.runOnStartedActivity {
            callback.answer(id) {
                NotificationBroker.postNotificationsPermissionManager.openSystemAppSettings(activity)
                null
            }
        }
    }

    /* Consent: params are the consent page's status (initialized, userInteraction, services) */

    fun cookieConsentChange(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // Missing params count as an empty status, not as an error.
        val consentStatus = ConsentStatus(params ?: JSONObject())
        app.consentRepository.updateStatus(consentStatus)
        // This runs on every change whose status is initialized, so INITIALIZED can be sent more
        // than once.
        if (consentStatus.initialized) onCookieConsentInitialized?.invoke(ConsentUiEvent.INITIALIZED)
        null
    }

    /** The user's decision: consent is no longer pending, and the accepted services are stored. */
    fun cookieConsentAccepted(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        val consentRepository = app.consentRepository
        consentRepository.pending = false
        consentRepository.updateStatus(ConsentStatus(params ?: JSONObject()))
        // ACCEPTED is sent whatever the stored status says.
        onCookieConsentInitialized?.invoke(ConsentUiEvent.ACCEPTED)
        null
    }

    /* Customisation and onboarding */

    fun userCustomization(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(userCustomization())
    }

    /**
     * params: any of trikotName, trikotNumber, favPlayerId, favPlayerName; null clears one. Answers
     * the customization as stored.
     */
    fun userCustomizationUpdate(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        val repository = app.userCustomizationRepository
        params?.run {
            withString("trikotName") { repository.trikotName = it }
            withString("trikotNumber") { repository.trikotNumber = it }
            withString("favPlayerId") { repository.favPlayerId = it }
            withString("favPlayerName") { repository.favPlayerName = it }
        }
        // Channel attributes are updated even when params is null or sets nothing.
        NotificationBroker.updateChannelAttributes(repository)
        // The values are read back from the repository, so the answer shows what was stored.
        ObjectResult(userCustomization())
    }

    private fun userCustomization() = app.userCustomizationRepository.let { repository ->
        JSONObject()
            .force("trikotName", repository.trikotName)
            .force("trikotNumber", repository.trikotNumber)
            .force("favPlayerId", repository.favPlayerId)
            .force("favPlayerName", repository.favPlayerName)
    }

    fun onboardingFinished(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // This runs off the main thread, so postValue is needed and observers see false only after
        // the main thread picks it up.
        app.userCustomizationRepository.onboardingPending.postValue(false)
        null
    }

    /* Picture */

    /** The cropped avatar as a data URL, null without one. */
    fun userPicture(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // A file that is missing or no longer exists gives a null picture.
        val picture = app.avatarRepository.getCroppedAvatarFile()?.takeIf { it.exists() }?.let {
            "data:image/jpeg;base64," + Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
        }
        ObjectResult(JSONObject().force("picture", picture))
    }

    fun userPictureEdit(params: JSONObject?, id: String?, callback: Callback) {
        // A host without picture editing gets an error here, not a call that is never answered.
        val edit = onUserPictureEdit ?: return callback.respondError(id, "userPictureEdit unavailable")
        jsNativeBridge.runOnStartedActivity {
            edit()
            callback(null, id)
        }
    }

    /* Apps, sharing, modals */

    /**
     * params: pkpass, a pass as a data URL, and its filename. The pass goes to a wallet app when
     * one is installed; otherwise, or without a pass, the user gets wallet apps suggested.
     */
    fun suggestTicketApp(params: JSONObject?, id: String?, callback: Callback) {
        val pass = params?.nullableString("pkpass")
        // A pass with no compatible app goes to the suggestion branch, just as a missing pass
        // does.
        if (pass != null && PassbookConnector.hasCompatibleApp()) {
            jsNativeBridge.runOnStartedActivity {
                callback.answer(id) {
                    // Without a filename, the pass is stored as ticket.pkpass.
                    PassbookConnector.storePkPassUrl(it, params?.nullableString("filename") ?: "ticket.pkpass", pass)
                    null
                }
            }
        } else {
            val suggestApps = jsNativeBridge.suggestApps ?: return callback.respondError(id, "suggestTicketApp unavailable")
            // This runs on the calling thread, unlike the store branch, which waits for an
            // activity.
            suggestApps()
            callback(null, id)
        }
    }

    /** params: title, text and url to share. */
    fun share(params: JSONObject?, id: String?, callback: Callback) {
        val title = params?.nullableString("title")
        // Text and url are joined by a newline. Either one alone stays as it is; both missing give
        // an empty text.
        val text = listOfNotNull(params?.nullableString("text"), params?.nullableString("url")).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, title)
        jsNativeBridge.runOnStartedActivity {
            callback.answer(id) {
                it.startActivity(Intent.createChooser(intent, title))
                null
            }
        }
    }

    /** params: url of the image to show. */
    fun open(params: JSONObject?, id: String?, callback: Callback) {
        val url = params?.nullableString("url") ?: return callback.respondError(id, "url missing")
        val openImage = onOpenImage ?: return callback.respondError(id, "open unavailable")
        // This runs on the calling thread, so onOpenImage has to switch threads itself if it needs
        // to.
        openImage(url)
        callback(null, id)
    }

    fun modalClosed(params: JSONObject?, id: String?, callback: Callback) {
        callback(null, id)
    }

    /** Answered later, with the picked contact, through [JsNativeBridge.dispatchPickedContact]. */
    fun pickContact(params: JSONObject?, id: String?, callback: Callback) {
        val pickContact = onPickContact ?: return callback.respondError(id, "pickContact unavailable")
        // There is no answer here, since the picked contact answers later by id. With a null id
        // nothing is picked.
        if (id != null) pickContact(id)
    }

    /** params: enabled; a displayed code gets full brightness, otherwise the default returns. */
    fun setQrDisplay(params: JSONObject?, id: String?, callback: Callback) {
        // 1 is full brightness, and -1 is the window's "no override" value, which returns to the
        // system setting.
        val brightness = if (params?.optBoolean("enabled") == true) 1f else -1f
        jsNativeBridge.handler.post {
            callback(RawResult(setBrightnessDelegate(brightness).toString()), id)
        }
    }

    /* App info */

    fun appInfo(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(appInfo())
    }

    fun appInfoUser(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        ObjectResult(appInfo().force("installationId", app.installationIdRepository.installationId))
    }

    private fun appInfo() = JSONObject()
        .put("version", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("language", app.languageManager.currentLanguage.locale.language)

    /* Tickets */

    /** params: the user's tickets as the web app has them (tickets, cards). */
    fun userTicketsUpdated(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        // runBlocking holds this worker thread until the tickets are stored, so the answer follows
        // the write.
        runBlocking { app.ticketRepository.storeTickets(params ?: throw IllegalArgumentException("tickets missing")) }
        null
    }

    /** params: ticketId and the code that replaces the ticket's. */
    fun userTicketCodeUpdated(params: JSONObject?, id: String?, callback: Callback) = callback.answer(id) {
        val update = params ?: throw IllegalArgumentException("ticket code missing")
        // getString throws for a missing ticketId or code, and answer turns that into an error.
        runBlocking { app.ticketRepository.overrideTicketCode(update.getString("ticketId"), update.getString("code")) }
        null
    }

    fun openUserTicketsClicked(params: JSONObject?, id: String?, callback: Callback) {
        jsNativeBridge.runOnStartedActivity {
            // The intent is started from the activity's own context, so no new-task flag is
            // needed.
            it.startActivity(Intent(it, WalletActivity::class.java))
            callback(null, id)
        }
    }

    /** Answers with the block's result, or with the error it threw. */
    private inline fun Callback.answer(id: String?, block: () -> Result?) {
        // runCatching catches every Throwable, including the IllegalArgumentExceptions above, so
        // each failure becomes an error answer and none escapes to the bridge's thread.
        runCatching(block).fold({ this(it, id) }, {
            Log.w(TAG, "Native function failed", it)
            respondError(id, it)
        })
    }
}
