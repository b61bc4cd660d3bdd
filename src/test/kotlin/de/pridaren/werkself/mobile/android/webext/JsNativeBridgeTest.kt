/*
 * Drives the JSON-RPC bridge the way the page does, under Robolectric: call() gives each request a
 * unique id, passes the JSON string to bridge.request, and polls the scripts the WebView was asked
 * to evaluate until a werkselfWebBridge.response(...) carrying that id appears. The bridge does
 * its work on its executor and posts the answering script to the main looper, so awaitResponse
 * idles the looper between checks. Callbacks passed to the constructor record what the bridge asks
 * of its host in fields the tests assert on, while app repositories are seeded and read directly.
 * Requests without an id are notifications, and the tests expect them to get no response.
 */
package de.pridaren.werkself.mobile.android.webext

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.urbanairship.StandInCloud
import com.urbanairship.UAirship
import de.pridaren.werkself.mobile.android.BuildConfig
import de.pridaren.werkself.mobile.android.account.AccessTokenRepository.SignOutReason
import de.pridaren.werkself.mobile.android.appframe.asBayer04App
import de.pridaren.werkself.mobile.android.consent.ConsentStatus
import de.pridaren.werkself.mobile.android.consent.ConsentUiEvent
import de.pridaren.werkself.mobile.android.language.LanguageManager
import de.pridaren.werkself.mobile.android.media.PlaybackStatus
import de.pridaren.werkself.mobile.android.media.RadioClient
import de.pridaren.werkself.mobile.android.media.RadioService
import de.pridaren.werkself.mobile.android.media.RadioState
import de.pridaren.werkself.mobile.android.ui.WalletActivity
import de.pridaren.werkself.mobile.android.util.avatarCropped
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The bridge as the web app reaches it: `request(json)` on a real JsNativeBridge in a WebView of a
 * started activity, answered by the `werkselfWebBridge.response(...)` script it evaluates.
 */
@RunWith(RobolectricTestRunner::class)
class JsNativeBridgeTest {
    /**
     * A fully set-up FragmentActivity hosts the WebView and the result launchers, and the intents
     * the bridge starts are read back from its shadow.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Repositories reached through app are where the bridge's effects land, such as tokens,
     * consent and preferences, so tests seed and check them here rather than through the page.
     */
    private val app = activity.asBayer04App

    /** Every script the bridge evaluates in the page, in order. */
    private val scripts = mutableListOf<String>()
    /**
     * The override appends each script before passing it on, so this list is the only place
     * responses and pushed notifications can be read from.
     */
    private val webView = object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, resultCallback)
        }
    }.also { activity.setContentView(it) }

    /**
     * Keeps radio state in memory; the bridge sets client on it, which radio() later uses to push
     * a state change into the page.
     */
    private val radio = TestRadio()
    /**
     * These fields hold the last argument or a count from each host callback; null means the
     * callback never fired.
     */
    private var readyTags: List<String>? = null
    private var internDomains: List<String>? = null
    private var pictureEdits = 0
    private val openedImages = mutableListOf<String>()
    private val pickRequests = mutableListOf<String>()
    private var brightness: Float? = null
    private val consentEvents = mutableListOf<ConsentUiEvent>()
    private var appSuggestions = 0

    /**
     * The first two lambdas are positional: the first takes the ready tags as its second
     * parameter, and the second takes the intern domains. Both permission launchers are registered
     * with no-op result callbacks, so a request shows up only on the activity's shadow.
     */
    private val bridge = JsNativeBridge(
        activity,
        webView,
        radio,
        { _, tags -> readyTags = tags },
        { internDomains = it },
        onUserPictureEdit = { pictureEdits++ },
        onOpenImage = { openedImages += it },
        onPickContact = { pickRequests += it },
        setBrightnessDelegate = { brightness = it; true },
        onCookieConsentInitialized = { consentEvents += it },
        requestLocationPermissionLauncher = activity.activityResultRegistry.register("location", ActivityResultContracts.RequestPermission()) {},
        requestPostNotificationsPermissionLauncher = activity.activityResultRegistry.register("notifications", ActivityResultContracts.RequestPermission()) {},
        suggestApps = { appSuggestions++ },
    )

    @Test
    fun appLifecycle() {
        val params = JSONObject().put("a", 1)
        // echo hands its params back unchanged under result.
        assertEquals(1, call("echo", params).getJSONObject("result").getInt("a"))

        // The routing rules sent with appReady arrive in the first constructor lambda as a plain
        // list of tags.
        assertFalse(call("appReady", JSONObject().put("msgRoutingRules", JSONArray(listOf("push_news")))).has("error"))
        assertEquals(listOf("push_news"), readyTags)

        call("setConfiguration", JSONObject().put("internDomains", JSONArray(listOf("example.org"))))
        assertEquals(listOf("example.org"), internDomains)

        // Navigation events have no effect these tests observe; they only have to be answered
        // without an error.
        assertFalse(call("navigationStart", JSONObject().put("url", "https://example.org/de")).has("error"))
        assertFalse(call("navigationEnd", JSONObject().put("url", "https://example.org/de/news")).has("error"))
    }

    @Test
    fun inbox() {
        // Consent is given first, as consent() does for the push SDK, before any message is put in
        // the inbox.
        consent()
        StandInCloud.deliverInboxMessage("m1", "Hello", "<p>Hi</p>")
        StandInCloud.deliverInboxMessage("m2", "Second", "<p>Two</p>")

        // ids filters the listing, so only m1 comes back although two messages were delivered.
        val listed = call("inboxList", JSONObject().put("ids", JSONArray(listOf("m1")))).getJSONArray("result")
        assertEquals(1, listed.length())
        assertEquals("Hello", listed.getJSONObject(0).getString("title"))
        assertFalse(listed.getJSONObject(0).getBoolean("isRead"))

        call("inboxMarkRead", JSONObject().put("ids", JSONArray(listOf("m1"))))
        assertTrue(inboxMessage("m1").getBoolean("isRead"))

        call("inboxDelete", JSONObject().put("ids", JSONArray(listOf("m2"))))
        // Once m2 is deleted, asking for it gives an empty array rather than an error.
        assertEquals(0, call("inboxList", JSONObject().put("ids", JSONArray(listOf("m2")))).getJSONArray("result").length())

        call("inboxAction", JSONObject().put("id", "m1"))
        // inboxAction starts an activity and passes the message id in the "messageId" extra.
        assertEquals("m1", shadowOf(activity).nextStartedActivity.getStringExtra("messageId"))
    }

    @Test
    fun sessionAndUser() {
        val tokens = app.accessTokenRepository
        // With no tokens stored, the session reports signed out.
        assertFalse(call("userSession").getJSONObject("result").getBoolean("loggedIn"))

        tokens.setTokens("access", "refresh", "jwt")
        val credentials = call(JsNativeBridge.FUNCTION_USER_CREDENTIALS).getJSONObject("result")
        assertEquals("access", credentials.getString("accessToken"))
        assertEquals("jwt", credentials.getString("jwt"))

        // A sign-in click drops the access token and keeps the redirect URI, which takeRedirectUri
        // then hands back.
        call(JsNativeBridge.FUNCTION_SIGN_IN_CLICKED, JSONObject().put("redirectUri", "hub://tickets"))
        assertNull(tokens.accessToken)
        assertEquals("hub://tickets", tokens.takeRedirectUri())

        call(JsNativeBridge.FUNCTION_LOGOUT)
        // A logout from the page is recorded as reason OTHER, stored by ordinal.
        assertEquals(SignOutReason.OTHER.ordinal, tokens.pendingLogoutReason)

        call("chooseLocale")
        assertEquals(LanguageManager.Action.CHOOSE, app.languageManager.pendingActionFlow.value)
    }

    @Test
    fun userPreferences() {
        // The push part asks the notification manager of the context the push SDK took off with.
        shadowOf(UAirship.getApplicationContext().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        // System notifications are off, so turning push on still reports
        // postNotificationsPermission as false, and the bridge keeps that false.
        val updated = call("userPreferencesUpdate", JSONObject().put("pushEnabled", true)).getJSONObject("result")
        assertTrue(updated.getBoolean("pushEnabled"))
        assertFalse(updated.getBoolean("postNotificationsPermission"))
        assertEquals(false, bridge.reportedPostNotificationPermission)
        // The permission request is posted to the main looper and only reaches the activity's
        // shadow after idling.
        idle()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        call("userPreferencesUpdate", JSONObject().put("pushEnabled", false))
        assertFalse(call("userPreferences").getJSONObject("result").getBoolean("pushEnabled"))
    }

    @Test
    fun devFunctions() {
        call("devShowVersion")
        // The toast joins name and code, so version name 1.0 with code 5 would read "1.0 (5)".
        assertEquals("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", ShadowToast.getTextOfLatestToast())

        call("devShowBuildConfig")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("VERSION_NAME: ${BuildConfig.VERSION_NAME}"))

        // The flag is cleared first, so the reset call is what makes it true again.
        app.preferences.teachingPending = false
        call("devResetTeaching")
        assertTrue(app.preferences.teachingPending)

        app.consentRepository.pending = false
        call("devResetConsent")
        assertTrue(app.consentRepository.pending)

        // The call answers with the flag it stored; without params it reads as false and turns the
        // preference off again.
        assertEquals(true, call("devDebugStartDelay", JSONObject().put("enabled", true)).get("result"))
        assertEquals(false, call("devDebugStartDelay").get("result"))
        assertFalse(app.preferences.debugStartDelayEnabled)

        assertTrue(call("devAirshipChannelTags").get("result") is JSONArray)

        // Marking encrypted preferences unusable leaves a pending logout with reason
        // SHARED_PREFERENCES_BROKEN.
        call("devEncryptedSharedPreferencesUnusable")
        assertEquals(SignOutReason.SHARED_PREFERENCES_BROKEN.ordinal, app.accessTokenRepository.pendingLogoutReason)
    }

    @Test
    fun gimbal() {
        // Compared as strings because JSONObject equality is by identity; gimbalStatus passes the
        // geofencing report through unchanged.
        assertEquals(app.geofencing.report().toString(), call("gimbalStatus").getJSONObject("result").toString())
        assertEquals(false, call("gimbalStart").get("result"))
        assertFalse(call("gimbalStop").has("error"))
        assertFalse(call("gimbalIntro").has("error"))
    }

    @Test
    fun appSettings() {
        call("openAppPreferencesClicked")
        // The settings screen is this app's details page, with data of the form
        // package:<packageName>.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)
    }

    @Test
    fun cookieConsent() {
        // One service, airship, is marked accepted, and initialized is true.
        val status = JSONObject().put("initialized", true).put("services", JSONObject().put("airship", JSONObject().put("accepted", true)))

        // A change only signals INITIALIZED and leaves consent pending.
        call("cookieConsentChange", status)
        assertEquals(listOf(ConsentUiEvent.INITIALIZED), consentEvents)
        assertTrue(app.consentRepository.pending)

        // Acceptance clears pending and stores the accepted service names.
        call("cookieConsentAccepted", status)
        assertEquals(ConsentUiEvent.ACCEPTED, consentEvents.last())
        assertFalse(app.consentRepository.pending)
        assertEquals(setOf("airship"), app.consentRepository.consentedServices)
    }

    @Test
    fun customizationAndOnboarding() {
        val update = JSONObject().put("trikotName", "Wirtz").put("trikotNumber", "10")
        // The reply is the whole customization, so fields never set come back as JSON null.
        val customization = call("userCustomizationUpdate", update).getJSONObject("result")
        assertEquals("Wirtz", customization.getString("trikotName"))
        assertTrue(customization.isNull("favPlayerName"))
        assertEquals("10", app.userCustomizationRepository.trikotNumber)

        // An explicit JSON null clears only trikotName; trikotNumber stays "10", so an update
        // touches only the keys it names.
        call("userCustomizationUpdate", JSONObject().put("trikotName", JSONObject.NULL))
        assertNull(app.userCustomizationRepository.trikotName)
        assertEquals("10", call("userCustomization").getJSONObject("result").getString("trikotNumber"))

        // Finishing onboarding takes effect through the main looper, hence idle() before the
        // check.
        call("onboardingFinished")
        idle()
        assertEquals(false, app.userCustomizationRepository.onboardingPending.value)
    }

    @Test
    fun picture() {
        // With no cropped avatar file on disk, picture is null.
        assertTrue(call("userPicture").getJSONObject("result").isNull("picture"))
        app.avatarCropped()!!.apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
        // The three bytes 01 02 03 encode to "AQID" in base64, behind a JPEG data-URI prefix.
        assertEquals("data:image/jpeg;base64,AQID", call("userPicture").getJSONObject("result").getString("picture"))

        call("userPictureEdit")
        assertEquals(1, pictureEdits)
    }

    @Test
    fun appsSharingAndModals() {
        // The chooser wraps a send intent whose text is the text and the URL joined by a newline;
        // the title does not appear in it.
        call("share", JSONObject().put("title", "Match").put("text", "Look").put("url", "https://example.org/m"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("Look\nhttps://example.org/m", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        call("open", JSONObject().put("url", "https://example.org/image.png"))
        assertEquals(listOf("https://example.org/image.png"), openedImages)

        // QR display on sets full brightness, 1f, through the delegate.
        assertEquals(true, call("setQrDisplay", JSONObject().put("enabled", true)).get("result"))
        assertEquals(1f, brightness)

        assertFalse(call("modalClosed", JSONObject().put("type", "gimbal")).has("error"))

        // With no pkpass given, the call only asks the host to suggest apps.
        call("suggestTicketApp")
        assertEquals(1, appSuggestions)

        // With a wallet app installed, the pass goes to it through the pkpass provider.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://ticket.pkpass"), "application/vnd.apple.pkpass"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.wallet"; name = "org.wallet.Pass" } },
        )
        // When a wallet app resolves the pkpass type, the pass is opened through a content URI
        // under the pkpass provider that ends in the given filename, and apps are not suggested
        // again.
        call("suggestTicketApp", JSONObject().put("pkpass", "data:application/octet-stream;base64,UEsDBA==").put("filename", "t.pkpass"))
        val pass = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("content://de.pridaren.newone.fileprovider.pkpass/pkpass/t.pkpass"), pass.data)
        assertEquals(1, appSuggestions)

        // pickContact is answered once the contact is picked (the last call here).
        request("pickContact", null, "41")
        // All bridge work is drained, so the missing response proves pickContact waits for the
        // picked contact.
        finishCalls()
        assertEquals(listOf("41"), pickRequests)
        assertTrue(responses().none { it.optString("id") == "41" })
        // Dispatching a null contact answers the pending id with an empty result object.
        bridge.dispatchPickedContact("41", null)
        assertEquals(0, awaitResponse("41").getJSONObject("result").length())
    }

    @Test
    fun appInfo() {
        val info = call("appInfo").getJSONObject("result")
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version"))
        assertEquals(app.languageManager.currentLanguage.locale.language, info.getString("language"))

        assertEquals(app.installationIdRepository.installationId, call("appInfoUser").getJSONObject("result").getString("installationId"))
        // No screen reader runs under Robolectric, so this reports false.
        assertFalse(call("getDeviceInfo").getJSONObject("result").getBoolean("screenReaderEnabled"))
    }

    @Test
    fun tickets() {
        val ticket = JSONObject().put("id", "t1").put("block", "A").put("row", "1").put("seat", "2").put("code", "C0")
        assertFalse(call("userTicketsUpdated", JSONObject().put("tickets", JSONArray().put(ticket))).has("error"))
        // The code update replaces C0 with C1 for ticket t1, and the stored list still holds one
        // ticket.
        assertFalse(call("userTicketCodeUpdated", JSONObject().put("ticketId", "t1").put("code", "C1")).has("error"))
        val stored = runBlocking { app.ticketRepository.loadTickets() }.tickets.single()
        assertEquals("t1", stored.id)
        assertEquals("C1", stored.code)

        call("openUserTicketsClicked")
        // Opening tickets starts WalletActivity by explicit component.
        assertEquals(WalletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun radio() {
        val playing = call("radioPlay", JSONObject().put("title", "Werkself Radio").put("url", "https://example.org/radio")).getJSONObject("result")
        assertEquals("playing", playing.getString("status"))
        assertEquals("Werkself Radio", call("radioState").getJSONObject("result").getString("title"))
        // devRadioAAC plays a fixed stream titled "AAC Teststream" instead of page-supplied data.
        assertEquals("AAC Teststream", call("devRadioAAC").getJSONObject("result").getString("title"))
        assertEquals("stopped", call("radioStop").getJSONObject("result").getString("status"))

        // radioPlay without params fails with "data missing" rather than playing.
        val error = call("radioPlay").getJSONObject("error")
        assertEquals("data missing", error.getString("message"))

        // A state pushed by the radio is sent to the page as a request script with no id, posted
        // to the main looper.
        radio.client!!.onRadioState(RadioState("Werkself Radio", "https://example.org/radio", PlaybackStatus.PLAYING))
        idle()
        // The notification script is the request prefix, the JSON and a closing parenthesis, so
        // stripping both ends leaves parseable JSON.
        val notification = JSONObject(scripts.last().removePrefix("werkselfWebBridge.request(").removeSuffix(")"))
        assertEquals("radioStateChanged", notification.getString("method"))
        assertFalse(notification.has("id"))
        assertEquals("playing", notification.getJSONObject("params").getString("status"))
    }

    @Test
    fun unknownMethodIsAnsweredWithAnError() {
        // Unknown methods get code -1, a message quoting the name, and the name again under
        // data.method.
        val error = call("noSuchMethod").getJSONObject("error")
        assertEquals(-1, error.getInt("code"))
        assertEquals("called unknown method 'noSuchMethod'", error.getString("message"))
        assertEquals("noSuchMethod", error.getJSONObject("data").getString("method"))
    }

    @Test
    fun notificationsWithoutIdGetNoAnswer() {
        // id is null, and JSONObject.put with a null value leaves the key out, so these requests
        // carry no id at all.
        request("setConfiguration", JSONObject().put("internDomains", JSONArray(listOf("example.org"))), null)
        request("noSuchMethod", null, null)
        finishCalls()
        assertEquals(listOf("example.org"), internDomains)
        // The message prints every evaluated script if a response slipped through.
        assertTrue(scripts.toString(), responses().isEmpty())
    }

    @Test
    fun failuresAreAnsweredAsErrors() {
        // Signed out there is no access token to get an id token with, nor a refresh token.
        val error = call("userIdToken").getJSONObject("error")
        // The failure arrives as an error whose data has type "unknown" and statusCode 0.
        assertEquals("unknown", error.getJSONObject("data").getString("type"))
        assertEquals(0, error.getJSONObject("data").getInt("statusCode"))

        // inboxAction without params fails with "id missing".
        assertEquals("id missing", call("inboxAction").getJSONObject("error").getString("message"))
    }

    /* The page's side */

    private var calls = 0

    private fun call(method: String, params: JSONObject? = null): JSONObject {
        // The method name plus a per-test counter keeps ids unique; a third call that is "echo"
        // gets "echo-3".
        val id = "$method-${++calls}"
        request(method, params, id)
        return awaitResponse(id)
    }

    /**
     * A null params is omitted the same way a null id is, by JSONObject.put.
     */
    private fun request(method: String, params: JSONObject?, id: String?) {
        bridge.request(
            JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", id).toString()
        )
    }

    /**
     * Only scripts that start with RESPONSE count; they are parsed after the prefix and the
     * trailing ")" are stripped.
     */
    private fun responses() = scripts.filter { it.startsWith(RESPONSE) }
        .map { JSONObject(it.removePrefix(RESPONSE).removeSuffix(")")) }

    private fun awaitResponse(id: String): JSONObject {
        // Polls for up to ten seconds in 5 ms steps, idling the main looper each round so the
        // answer posted by a worker can be evaluated.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            responses().firstOrNull { it.optString("id") == id }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no response $id in $scripts" }
            Thread.sleep(5)
        }
    }

    /** Lets the bridge's workers finish what they were given (no more calls after this), then runs what they posted. */
    private fun finishCalls() {
        // shutdown refuses new tasks, so no request can follow; the test fails if the queued ones
        // take longer than ten seconds.
        bridge.executor.shutdown()
        check(bridge.executor.awaitTermination(10, TimeUnit.SECONDS)) { "bridge still busy" }
        idle()
    }

    /**
     * Runs every task queued on the main looper up to now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun inboxMessage(id: String) =
        call("inboxList", JSONObject().put("ids", JSONArray(listOf(id)))).getJSONArray("result").getJSONObject(0)

    /** Consent to the push SDK, as the consent page gives it. */
    private fun consent() {
        // pending is cleared before the status is applied, as the consent page would leave it.
        app.consentRepository.pending = false
        app.consentRepository.updateStatus(ConsentStatus(true, true, mapOf("airship" to true)))
        idle()
    }

    /**
     * play ignores the id, and stop keeps only the STOPPED status with default title and url.
     */
    private class TestRadio : RadioService {
        override var client: RadioClient? = null
        private var state = RadioState()

        override fun state() = state

        override fun play(id: String, title: String, url: String) = RadioState(title, url, PlaybackStatus.PLAYING).also { state = it }

        override fun stop() = RadioState(status = PlaybackStatus.STOPPED).also { state = it }
    }

    private companion object {
        /**
         * The page-side entry point the bridge calls with each answer.
         */
        const val RESPONSE = "werkselfWebBridge.response("
    }
}
