/*
 * Result holding a JSON error object; toString prints it as JSON text.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

class ErrorResult(override val value: JSONObject) : Result(value) {
  override fun toString(): String {
    return "$value"
  }
}
