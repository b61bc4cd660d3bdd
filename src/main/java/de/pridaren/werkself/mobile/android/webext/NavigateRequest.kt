/*
 * Asks the web app to navigate to a URL and passes back to the caller whether the page handled it.
 */
package de.pridaren.werkself.mobile.android.webext

import android.util.Log

import org.json.JSONObject

class NavigateRequest(val url: String) {

  fun submit(jsNativeBridge: JsNativeBridge, responseHandler: (Boolean) -> Unit = {}) {
    jsNativeBridge.sendRequest("navigate", JSONObject().apply {
      put("url", url)
    }) { result, _ ->
      responseHandler(if (result == null) false else try {
        JSONObject(result).optBoolean("handled")
      } catch (e: Exception) {
        Log.w("NavigateRequest", "Navigate to $url", e)
        false
      })
    }
  }

  companion object {
    fun geofencingSettings(): NavigateRequest {
      return NavigateRequest("hub://profile/settings")
    }
  }
}
