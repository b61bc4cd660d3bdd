/*
 * Exposes radio playback to the web app. Play, stop and state calls from the bridge become
 * RadioService calls, and each reply goes back through the caller's callback together with the
 * request id. Registering as the service's client in init makes later state changes arrive in
 * onRadioState, which pushes them to the page as "radioStateChanged" notifications.
 */
package de.pridaren.werkself.mobile.android.webext

import android.util.Log

import de.pridaren.werkself.mobile.android.media.RadioClient
import de.pridaren.werkself.mobile.android.media.RadioService
import de.pridaren.werkself.mobile.android.media.RadioState
import de.pridaren.werkself.mobile.android.util.TAG

import org.json.JSONObject

class RadioNativeFunctions(private val radioService: RadioService, private val jsNativeBridge: JsNativeBridge): RadioClient {

    init {
        // Sets this instance as the service's client so that state changes reach onRadioState.
        radioService.client = this
    }

    fun play(data: JSONObject?, id: String?, callback: (Result?, String?) -> Unit) {
        // Without data there is no title or URL to play, so the request is answered with an error
        // instead.
        if (data != null) {
            play(Caller(id, callback), data)
        } else {
            callback.respondError(id, "data missing", data)
        }
    }

    fun playAACTestRadio(data: JSONObject?, id: String?, callback: (Result?, String?) -> Unit) {
        // Ignores data and always plays the same fixed stream.
        play(
            Caller(id, callback), JSONObject()
                .put(KEY_TITLE, "AAC Teststream")
                .put(KEY_URL, "http://ice4.somafm.com/lush-128-aac")
        )
    }

    fun stop(data: JSONObject?, id: String?, callback: (Result?, String?) -> Unit) {
        stop(Caller(id, callback))
    }

    fun state(data: JSONObject?, id: String?, callback: (Result?, String?) -> Unit) {
        state(Caller(id, callback))
    }

    /**
     * getString throws JSONException when the key is missing, so play fails for data without
     * "title" or "url".
     */
    val JSONObject.title get(): String = getString(KEY_TITLE)
    val JSONObject.url get(): String = getString(KEY_URL)

    fun play(caller: Caller, data: JSONObject) {
        Log.d(TAG, "Request play ${data.title} ${data.url}")
        // A null request id is passed to the service as an empty string.
        val response = radioService.play(caller.id.orEmpty(), data.title, data.url).toResponse()
        caller.respond(response)
    }

    fun stop(caller: Caller) {
        Log.d(TAG, "Request stop")
        val response = radioService.stop().toResponse()
        caller.respond(response)
    }

    fun state(caller: Caller) {
        Log.d(TAG, "Request state")
        val response = radioService.state().toResponse()
        caller.respond(response)
    }

    override fun onRadioState(radioState: RadioState) {
        jsNativeBridge.sendNotification("radioStateChanged", radioState.toResponse())
    }

    /**
     * Keeps the request id together with its callback, so a reply can be sent later without
     * passing both around.
     */
    class Caller(val id: String?, private val callback: (Result?, String?) -> Unit) {
        fun respond(data: JSONObject?) {
            // A JSONObject is wrapped as an ObjectResult; null is passed on as null.
            callback.invoke(data?.wrap(), id)
        }
    }

    companion object {
        const val KEY_STATUS = "status"
        const val KEY_TITLE = "title"
        const val KEY_URL = "url"
    }
}
