/*
 * Opens a modal in the web app by sending a "modalOpen" request whose params hold the modal type;
 * openGimbalModal is a shortcut for the type "gimbal".
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

fun JsNativeBridge.openModal(type: String) {
  ModalOpenRequest(type).submit(this)
}

fun JsNativeBridge.openGimbalModal() {
  ModalOpenRequest("gimbal").submit(this)
}

class ModalOpenRequest(val type: String) {
  fun submit(jsNativeBridge: JsNativeBridge) {
    JSONObject().apply {
      put("type", type)
    }.also {
      jsNativeBridge.sendRequest("modalOpen", it)
    }
  }
}
