/*
 * Builds a JSON object holding a label, a method name and params, with params set through force.
 */
package de.pridaren.werkself.mobile.android.webext

import de.pridaren.werkself.mobile.android.util.force
import org.json.JSONObject

class DevDataButton(val label: String, val method: String, val params: JSONObject? = null) {
  fun build(): JSONObject {
    return JSONObject().put("method", method).force("params", params).put("label", label)
  }
}
