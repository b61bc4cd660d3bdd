package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

class ModalOpenRequest(val type: String) {
  /**
   * Sends "modalOpen" with only the type; no reply is handled.
   */
  fun submit(jsNativeBridge: JsNativeBridge) {
    JSONObject().apply {
      put("type", type)
    }.also {
      jsNativeBridge.sendRequest("modalOpen", it)
    }
  }
}
