/*
 * Result holding a JSONObject; toString gives the object's JSON text.
 */
package de.pridaren.werkself.mobile.android.webext

import org.json.JSONObject

class ObjectResult(value: JSONObject): Result(value) {
  override fun toString(): String {
    return value.toString()
  }
}
