/*
 * Connects a WebView's JavaScript to native code by JSON-RPC-style calls that flow in both
 * directions. The web app calls request or response on this object, which is registered under
 * internalNamespace. Incoming requests are parsed on a thread pool, looked up by method name in
 * nativeFunctions, and answered through sendResponse or sendError. Native code calls the page
 * through sendRequest or sendNotification. Each outgoing request's callback waits in
 * requestCallbacks under a fresh UUID until the page's response carries that id back. All script
 * evaluation is posted to the WebView's thread, while lifecycle-sensitive work goes through
 * handler on the main looper.
 */
package de.pridaren.werkself.mobile.android.webext

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import de.pridaren.werkself.mobile.android.appframe.ScreenReaderMonitor
import de.pridaren.werkself.mobile.android.appframe.Stage
import de.pridaren.werkself.mobile.android.consent.ConsentUiEvent
import de.pridaren.werkself.mobile.android.media.RadioService
import de.pridaren.werkself.mobile.android.ui.view.EmailContact
import de.pridaren.werkself.mobile.android.util.debug

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Log tag for this bridge; several methods below log under the same literal string instead.
 */
internal const val TAG = "JsNativeBridge"

/**
 * Sets up the WebApp to NativeBridge communication and connects functions from WebApp with
 * native implementation.
 */
class JsNativeBridge(
    internal val activity: FragmentActivity,
    private val webView: WebView,
    radioService: RadioService?,
    onWebAppReady: (JsNativeBridge, List<String>) -> Unit,
    onInternDomainsUpdated: (List<String>) -> Unit,
    onUserPictureEdit: (() -> Unit)? = null,
    onOpenImage: ((imageUrl: String) -> Unit)? = null,
    onPickContact: ((requestId: String) -> Unit)? = null,
    setBrightnessDelegate: (Float) -> Boolean = { false },
    onCookieConsentInitialized: ((consentEvent: ConsentUiEvent) -> Unit)? = null,
    requestLocationPermissionLauncher: ActivityResultLauncher<String>? = null,
    requestPostNotificationsPermissionLauncher: ActivityResultLauncher<String>? = null,
    val suggestApps: (() -> Unit)? = null,
    screenReaderMonitor: ScreenReaderMonitor = ScreenReaderMonitor(activity),
) {
    companion object {
        /**
         * Base name the page sees; the JavaScript interface itself is exposed as this name plus
         * "Android", giving werkselfNativeBridgeAndroid.
         */
        const val NAMESPACE = "werkselfNativeBridge"

        /**
         * Public keys into nativeFunctions, so other code can refer to these methods without
         * repeating the literal strings.
         */
        const val FUNCTION_LOGOUT = "logout"
        const val FUNCTION_USER_CREDENTIALS = "userCredentials"
        const val FUNCTION_SIGN_IN_CLICKED = "signInClicked"
    }

    private val internalNamespace = "${NAMESPACE}Android"

    // Cached pool, so each incoming request runs on a new or reused thread and the JavaScript
    // caller is not held up.
    val executor = Executors.newCachedThreadPool()
    // Main-thread handler, used by runOnStartedActivity.
    val handler = Handler(activity.mainLooper)
    // NativeFunctions receives this bridge, and its onWebAppReady callback is wrapped so that the
    // constructor's callback runs before the bridge's own ready handling.
    private val nativeApi = NativeFunctions(
        activity,
        this,
        onWebAppReady = { msgRoutingRules ->
            onWebAppReady(this@JsNativeBridge, msgRoutingRules)
            runBlocking {
                // runBlocking holds whatever thread invokes this callback until the suspending
                // onWebAppReady call on this bridge finishes.
                this@JsNativeBridge.onWebAppReady()
            }
        },
        onInternDomainsUpdated,
        onUserPictureEdit,
        onPickContact,
        setBrightnessDelegate,
        onOpenImage,
        onCookieConsentInitialized,
        requestLocationPermissionLauncher,
        requestPostNotificationsPermissionLauncher,
        screenReaderMonitor,
    )
    // Null when no radio service is given; the radio methods are then absent from nativeFunctions.
    private val radio = radioService?.let { RadioNativeFunctions(it, this) }

    /**
     * Functions that can be called from WebApp. Every function must be added to this list.
     */
    private val nativeFunctions = hashMapOf<String, FunctionSignature>(
        "echo" to nativeApi::echo,
        "appReady" to nativeApi::appReady,
        "navigationStart" to nativeApi::reportWebAppNavigationStart,
        "navigationEnd" to nativeApi::reportWebAppNavigationEnd,
        "setConfiguration" to nativeApi::setConfiguration,
        "inboxList" to nativeApi::inboxList,
        "inboxAction" to nativeApi::inboxAction,
        "inboxDelete" to nativeApi::inboxDelete,
        "inboxMarkRead" to nativeApi::inboxMarkRead,
        "userSession" to nativeApi::userSession,
        FUNCTION_USER_CREDENTIALS to nativeApi::userCredentials,
        "getDeviceInfo" to nativeApi::getDeviceInfo,
        "getApfHost" to nativeApi::getApfHost,
        "userIdToken" to nativeApi::userIdToken,
        "userPreferences" to nativeApi::userPreferences,
        "userPreferencesUpdate" to nativeApi::userPreferencesUpdate,
        "editUserSession" to nativeApi::editUserSession,
        FUNCTION_SIGN_IN_CLICKED to nativeApi::signIn,
        "devShowVersion" to nativeApi::devShowVersion,
        "devDetermineAirshipId" to nativeApi::devDetermineAirshipId,
        "devResetConsent" to nativeApi::devResetConsent,
        "devResetTeaching" to nativeApi::devResetTeaching,
        "devRefreshToken" to nativeApi::devRefreshToken,
        "gimbalStart" to nativeApi::gimbalStart,
        "gimbalStop" to nativeApi::gimbalStop,
        "gimbalReset" to nativeApi::gimbalReset,
        "gimbalIntro" to nativeApi::gimbalIntro,
        "gimbalStatus" to nativeApi::gimbalStatus,
        "appSettings" to nativeApi::appSettings,
        "openAppPreferencesClicked" to nativeApi::appSettings,
        "devAirshipChannelTags" to nativeApi::devAirshipChannelTags,
        FUNCTION_LOGOUT to nativeApi::logout,
        "chooseLocale" to nativeApi::chooseLocale,
        "cookieConsentChange" to nativeApi::cookieConsentChange,
        "cookieConsentAccepted" to nativeApi::cookieConsentAccepted,
        "userCustomization" to nativeApi::userCustomization,
        "userCustomizationUpdate" to nativeApi::userCustomizationUpdate,
        "onboardingFinished" to nativeApi::onboardingFinished,
        "userPicture" to nativeApi::userPicture,
        "userPictureEdit" to nativeApi::userPictureEdit,
        "suggestTicketApp" to nativeApi::suggestTicketApp,
        "share" to nativeApi::share,
        "open" to nativeApi::open,
        "modalClosed" to nativeApi::modalClosed,
        "pickContact" to nativeApi::pickContact,
        "setQrDisplay" to nativeApi::setQrDisplay,
        "devGeneric" to nativeApi::devGeneric,
    ).apply {
        // The radio entries are registered only when radio exists. Without it, a "radioPlay" call
        // takes the unknown-method path in request.
        radio?.also { radio ->
            put("radioPlay", radio::play)
            put("radioStop", radio::stop)
            put("radioState", radio::state)
            put("devRadioAAC", radio::playAACTestRadio)
        }
        // Entries added by put behave exactly like those in the literal map above.
        put("devInterchangeableTest", nativeApi::devInterchangeableTest)
        put("appInfo", nativeApi::appInfo)
        put("appInfoUser", nativeApi::appInfoUser)
        put("devEncryptedSharedPreferencesUnusable", nativeApi::devEncryptedSharedPreferencesUnusable)
        put("devDebugStartDelay", nativeApi::devDebugStartDelay)
        put("devLiveActivityEvent", nativeApi::devLiveActivityEvent)
        put("devShowBuildConfig", nativeApi::devShowBuildConfig)
        put("userTicketsUpdated", nativeApi::userTicketsUpdated)
        put("userTicketCodeUpdated", nativeApi::userTicketCodeUpdated)
        put("openUserTicketsClicked", nativeApi::openUserTicketsClicked)
    }

    // Keyed by the UUID that sendRequest generates. An entry stays until a response carrying its
    // id arrives, and response removes it then. A concurrent map, because sendRequest and response
    // are reached from different threads.
    private val requestCallbacks = ConcurrentHashMap<String, (result: String?, error: String?) -> Unit>()

    init {
        // Registers this object's @JavascriptInterface methods under internalNamespace in the
        // WebView.
        webView.addJavascriptInterface(this, internalNamespace)
    }

    // Read afresh on every call; it only gates verbose logging of payloads.
    private val isDevStage get() = Stage.CURRENT == Stage.DEV

    // The lifecycle check happens when the posted task runs, not when it is posted. If the
    // activity is below STARTED by then, the task is dropped, not deferred.
    fun runOnStartedActivity(task: (Activity) -> Unit) {
        handler.post {
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                task(activity)
            }
        }
    }
    /**
     * Method to be called from WebApp.
     *
     * The command to implement this call is: `werkselfNativeBridgeAndroid.request(data)`.
     * See [nativeFunctions] for a list of possible functions.
     */
    @JavascriptInterface
    fun request(data: String?) {
        // Any exception inside this block, such as from malformed JSON or a missing "method"
        // field, lands in the Future returned by submit. That Future is not kept, so the page gets
        // no reply.
        executor.submit {
            if (isDevStage) Log.i(TAG, "Request from web app: $data")
            if (data != null) {
                val request = JSONObject(data)
                val params = request.optJSONObject("params")
                // getString throws when "method" is absent, while optJSONObject gives null params
                // when "params" is absent.
                val nativeFunction = nativeFunctions[request.getString("method")]
                if (nativeFunction != null) {
                    // optString yields "" when there is no id. The reply uses the id the function
                    // hands back and is skipped when that id is blank. For example, a call without
                    // an id acts as a notification and gets no answer.
                    nativeFunction(params, request.optString("id")) { result, id ->
                        if (!id.isNullOrBlank()) sendResponse(id, result)
                    }
                } else {
                    // Re-reading "method" is safe here, since it already succeeded above.
                    val errorMessage = "called unknown method '${request.getString("method")}'"
                    if (isDevStage) Log.w(TAG, errorMessage)
                    // An error reply is sent only when the request had a non-empty id. It uses
                    // code -1 and echoes the whole request object as data.
                    request.optString("id").takeUnless { it.isEmpty() }?.let { id ->
                        sendError(-1, errorMessage, request, id)
                    }
                }
            }
        }
    }

    /**
     * Method to be called from WebApp when answering to a request from this app.
     *
     * The command to implement this call is: `werkselfNativeBridgeAndroid.response(data)`.
     */
    @JavascriptInterface
    fun response(data: String?) {
        // Runs synchronously on the JavaScript interface thread, and every failure is caught and
        // logged rather than thrown back into the page.
        try {
            if (isDevStage) Log.i(TAG, "Response from web app: $data")
            if (data != null) {
                val response = JSONObject(data)
                // remove hands the callback out once, so a duplicate or unknown id finds nothing
                // and is ignored. optString with a null fallback passes null for a missing result
                // or error.
                requestCallbacks.remove(response.getString("id"))?.invoke(
                    response.optString("result", null),
                    response.optString("error", null)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not process response", e)
        }
    }

    /**
     * Sends 'result' to WebApp by evaluating javascript.
     */
    private fun sendResponse(id: String, result: Result?, rawResultMappings: Map<String, String>? = null) {
        // Failures while building the JSON are swallowed by runCatching, so nothing is sent in
        // that case. An ErrorResult becomes an error response, and a null result becomes a
        // response with a null value.
        runCatching {
            if (isDevStage) Log.i(TAG, "Responding to $id:\n$result")
            val response = when (result) {
                is ErrorResult -> JsonRpc.buildErrorResponse(result.value, id).toString()
                else -> JsonRpc.buildResponse(id, result?.value)
            }
            // evaluateJavascript must run on the WebView's thread, while this method is usually
            // reached from executor threads.
            webView.post {
                // The response JSON is pasted in as a JavaScript literal argument to the page's
                // werkselfWebBridge.response.
                val script = "werkselfWebBridge.response($response)"
                if (isDevStage) Log.d(TAG, "Sending $script")
                webView.evaluateJavascript(script) { Log.d(TAG, "delivery of response: $it") }
            }
        }
    }

    /**
     * Sends an error to WebApp by evaluating javascript.
     */
    private fun sendError(code: Int, message: String, data: Any?, id: String) {
        // Same delivery path as sendResponse, but the error object is built from an explicit code,
        // message and data.
        runCatching {
            if (isDevStage) Log.i(TAG, "Sending error $code in response of $id: $message\n$data")
            webView.post {
                webView.evaluateJavascript("werkselfWebBridge.response(${JsonRpc.buildErrorResponse(code, message, data, id)})") {
                    Log.d(TAG, "delivery of error: $it")
                }
            }
        }
    }

    // Notifications carry no id, so the page sends nothing back.
    fun sendWentForeground() {
        sendNotification("wentForeground")
    }

    fun sendWentBackground() {
        sendNotification("wentBackground")
    }

    /**
     * Sends a request to JS.
     */
    fun sendRequest(
        method: String,
        params: JSONObject? = null,
        resultCallback: (result: String?, error: String?) -> Unit = { result, error ->
            if (error == null && result == null) Log.i("JsNativeBridge", "$method responded succeeded")
            else {
                // The default callback treats a response with neither result nor error as success
                // and logs anything else.
                result?.also {
                    Log.i("JsNativeBridge", "$method responded $it")
                }
                error?.also {
                    Log.w("JsNativeBridge", "$method error: $it")
                }
            }
        }
    ) {
        // Any exception from building the script is swallowed, and then no request reaches the
        // page.
        runCatching {
            val id = UUID.randomUUID().toString()
            // The callback is stored before the script is posted, so even an immediate response
            // from the page finds it.
            requestCallbacks[id] = resultCallback
            webView.post {
                val script = "werkselfWebBridge.request(${JsonRpc.buildRequest(method, id, params)})"
                if (isDevStage) Log.d("JsNativeBridge", "sending $script")
                webView.evaluateJavascript(script) {
                    if (isDevStage) Log.d("JsNativeBridge", "$method: $it")
                }
            }
        }
    }

    /**
     * Sends notification data to WebApp by evaluating javascript.
     */
    fun sendNotification(method: String, params: JSONObject? = null) {
        // Unlike sendRequest, no id and no callback are involved, and the evaluation result is
        // ignored.
        runCatching {
            webView.post {
                val script = "werkselfWebBridge.request(${JsonRpc.buildNotification(method, params)})"
                if (isDevStage) Log.d("JsNativeBridge", "sending $script")
                webView.evaluateJavascript(script) {}
            }
        }
    }

    // id should be the requestId that was passed to onPickContact, so the page can match this
    // answer to its pickContact call.
    fun dispatchPickedContact(id: String, emailContact: EmailContact?) {
        debug { "pickContact: native bridge received $emailContact for request $id, dispatching..." }
        // If any contact field is null, org.json drops that key instead of writing a null value.
        val contactJson = emailContact?.let {
            JSONObject().apply {
                put("email", emailContact.email)
                put("name", emailContact.name)
                put("lastName", emailContact.lastName)
                put("firstName", emailContact.firstName)
            }
        } ?: JSONObject()
        sendResponse(id, ObjectResult(contactJson))
    }

    // Sends a getDeviceInfoChanged request with no params, and the reply is only logged by
    // sendRequest's default callback.
    fun notifyDeviceInfoChanged(screenReaderEnabled: Boolean) {
        sendRequest("getDeviceInfoChanged")
    }

    // Stays null until some caller assigns it.
    var reportedPostNotificationPermission: Boolean? = null
}
