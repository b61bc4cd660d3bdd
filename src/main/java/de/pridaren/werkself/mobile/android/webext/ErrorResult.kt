package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

/**
 * Carries a JSON-RPC error object; toString yields its JSON text.
 */
class ErrorResult(value: JSONObject) : Result(value, null) {
  override fun toString(): String {
    return "$value"
  }
}
