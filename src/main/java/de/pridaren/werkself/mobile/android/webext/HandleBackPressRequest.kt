/*
 * Asks the web page over the JS bridge to handle a back press and reports whether it did.
 */
package de.pridaren.werkself.mobile.android.webext

import android.util.Log
import org.json.JSONObject

internal class HandleBackPressRequest() {
  /** Request web page to handle back press. */
  fun submit(jsNativeBridge: JsNativeBridge, responseHandler: (Boolean) -> Unit = {}) {
    jsNativeBridge.sendRequest("handleBackPress") { data, _ ->
      val handled =
          try {
            // Only a reply whose handled field is true counts; null data, a missing key or
            // unparsable JSON gives false.
            data != null && JSONObject(data).optBoolean("handled")
          } catch (t: Exception) {
            Log.w("HandleBackPressRequest", "Handle back press", t)
            false
          }
      responseHandler(handled)
    }
  }
}
