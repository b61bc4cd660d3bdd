/*
 * Tells the web app that the user picture changed, sending empty params.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

class UserPictureChangedRequest {
  fun submit(jsNativeBridge: JsNativeBridge) {
    jsNativeBridge.sendNotification("userPictureChanged", JSONObject())
  }
}
